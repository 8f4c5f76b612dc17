/*
 * Request that carries one path string. The path is null from the no-arg constructor until
 * fromObject copies it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class CreateFolderArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -1684671243025294480L;

    private String path;

    public CreateFolderArchiveRequestMessage() {
    }

    public CreateFolderArchiveRequestMessage(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public void fromObject(Object o) {
        CreateFolderArchiveRequestMessage msg = (CreateFolderArchiveRequestMessage) o;
        this.path = msg.path;
    }

    /**
     * The remote id reuses serialVersionUID.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
