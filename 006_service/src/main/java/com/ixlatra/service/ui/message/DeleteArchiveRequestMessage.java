/*
 * Request naming an archive to delete, described by a Properties set of its attributes.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.Properties;

public class DeleteArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7881945056417707829L;

    private Properties archiveProperties = new Properties();

    public DeleteArchiveRequestMessage() {
    }

    public DeleteArchiveRequestMessage(Properties archive) {
        // Copies the entries into the message's own Properties, so later changes by the caller do
        // not reach it.
        this.archiveProperties.putAll(archive);
    }

    public Properties getArchiveProperties() {
        return this.archiveProperties;
    }

    @Override
    public void fromObject(Object o) {
        DeleteArchiveRequestMessage msg = (DeleteArchiveRequestMessage) o;
        // Shares the other message's Properties object rather than copying it.
        this.archiveProperties = msg.archiveProperties;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
