/*
 * Returns the properties of the archive found in a folder, or null if none was set, beside the
 * errors of the base response.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Answer to a FindArchiveRequestMessage: the properties of the archive found in the folder.
 */
public class FindArchiveResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8532845437585327215L;

    private Properties archive;

    public Properties getArchive() {
        return archive;
    }

    public void setArchive(Properties archive) {
        this.archive = archive;
    }

    /**
     * Copies the base response, then shares the other message's Properties object.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.archive = ((FindArchiveResponseMessage) o).archive;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ archive=" + archive + " ]";
    }
}
