/*
 * Answers a folder archive creation with the new archive's guid, or with the properties of an
 * archive found at that place, beside the base class errors.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Answer to a CreateFolderArchiveRequestMessage: the guid of the new folder archive, or the archive found there.
 */
public class CreateFolderArchiveResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4147775718962032378L;

    /**
     * A boxed Long so that the absence of a guid can be sent as null; unboxing it into a long when
     * null throws NullPointerException.
     */
    private Long guid;
    private Properties archiveProperties;

    /**
     * Null when no folder archive was made.
     */
    public Long getGuid() {
        return guid;
    }

    public void setGuid(Long guid) {
        this.guid = guid;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        this.archiveProperties = archiveProperties;
    }

    /**
     * Base response first, then guid and properties, sharing the same objects with the other
     * message.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CreateFolderArchiveResponseMessage msg = (CreateFolderArchiveResponseMessage) o;
        this.guid = msg.guid;
        this.archiveProperties = msg.archiveProperties;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ guid=" + guid + ", archive=" + archiveProperties + " ]";
    }
}
