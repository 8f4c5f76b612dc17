/*
 * Response message returning a list of RemotePath roots; both constructors create a fresh list,
 * fromObject copies base state and then appends the other message's roots, and toString joins them
 * with " | ".
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GetRootPathsResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8015011277207836404L;

    private final List<RemotePath> roots;

    public GetRootPathsResponseMessage() {
        roots = new ArrayList<RemotePath>();
    }

    public GetRootPathsResponseMessage(final Collection<RemotePath> rootPaths) {
        roots = new ArrayList<RemotePath>();
        roots.addAll(rootPaths);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public Collection<RemotePath> getRoots() {
        return roots;
    }

    @Override
    public void fromObject(final Object obj) {
        super.fromObject(obj);
        final GetRootPathsResponseMessage msg = (GetRootPathsResponseMessage) obj;
        // Appends rather than replaces, so roots already present stay and repeated calls add
        // duplicates.
        roots.addAll(msg.roots);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + LangUtils.toString(roots, " | ");
    }
}
