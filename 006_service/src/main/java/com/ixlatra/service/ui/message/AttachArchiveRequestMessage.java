/*
 * Request to attach an archive described by a Properties set. It can carry a child guid, which may
 * be null.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.Properties;

public class AttachArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3651277907701782374L;

    private Properties archiveProperties = new Properties();
    private Long childGuid;

    public AttachArchiveRequestMessage() {
    }

    public AttachArchiveRequestMessage(Properties archive, Long childGuid) {
        // Copies the entries into this message's own Properties, so later changes to the caller's
        // object are not seen here.
        this.archiveProperties.putAll(archive);
        this.childGuid = childGuid;
    }

    public Properties getArchiveProperties() {
        return this.archiveProperties;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    @Override
    public void fromObject(Object o) {
        AttachArchiveRequestMessage msg = (AttachArchiveRequestMessage) o;
        // Unlike the constructor, this shares the other message's Properties object instead of
        // copying it.
        this.archiveProperties = msg.archiveProperties;
        this.childGuid = msg.childGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
