/*
 * Request message naming a parent Path whose child paths are wanted; the path is set at
 * construction, copied by fromObject and appended to the base toString text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.RequestMessage;

public class GetChildrenPathsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -1781139041709602860L;

    private Path parentPath;

    public GetChildrenPathsMessage() {
    }

    public GetChildrenPathsMessage(final Path parentPath) {
        this.parentPath = parentPath;
    }

    public Path getParentPath() {
        return this.parentPath;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object obj) {
        // The cast throws ClassCastException if obj is another message type; only the path is
        // copied, not base-class state.
        final GetChildrenPathsMessage msg = (GetChildrenPathsMessage) obj;
        this.parentPath = msg.parentPath;
    }

    @Override
    public String toString() {
        return super.toString() + this.parentPath;
    }

}
