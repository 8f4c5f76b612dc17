/*
 * Carries the single Path whose free space the client asks about; the default constructor leaves
 * it null.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.Message;

/**
 * Asks for the free space at a path; answered by a GetFreeSpaceResponseMessage.
 */
public class GetFreeSpaceMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -8456115646807128879L;

    private Path path;

    public GetFreeSpaceMessage() {
    }

    public GetFreeSpaceMessage(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Takes over only the path reference of another GetFreeSpaceMessage; the cast throws
     * ClassCastException for other types.
     */
    @Override
    public void fromObject(Object o) {
        this.path = ((GetFreeSpaceMessage) o).path;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ path=" + path + " ]";
    }
}
