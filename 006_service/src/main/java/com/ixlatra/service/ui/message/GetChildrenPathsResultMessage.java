/*
 * Response message holding a list of RemotePath children; the constructor and fromObject both
 * append into the same final list rather than replacing it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

public class GetChildrenPathsResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -701624802868715828L;

    private final Collection<RemotePath> children = new ArrayList<RemotePath>();

    public GetChildrenPathsResultMessage() {
    }

    public GetChildrenPathsResultMessage(final Collection<RemotePath> children) {
        this.children.addAll(children);
    }

    public Collection<RemotePath> getChildren() {
        return this.children;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object obj) {
        super.fromObject(obj);
        final GetChildrenPathsResultMessage msg = (GetChildrenPathsResultMessage) obj;
        // Appends, so existing children are kept and repeated calls add duplicates.
        this.children.addAll(msg.getChildren());
    }

}
