/*
 * Request that carries one path for an archive lookup. The path is null from the no-arg
 * constructor and is copied by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class FindArchiveRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 713539905851812781L;

    private String path;

    public FindArchiveRequestMessage() {}

    public FindArchiveRequestMessage(String path) {
        this.path = path;
    }

    /**
     * The remote id reuses serialVersionUID.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void fromObject(Object o) {
        FindArchiveRequestMessage msg = (FindArchiveRequestMessage) o;
        this.path = msg.path;
    }
}
