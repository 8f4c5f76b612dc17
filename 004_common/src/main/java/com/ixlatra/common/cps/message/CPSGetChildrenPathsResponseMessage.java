package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Answer to a CPSGetChildrenPathsRequestMessage: the parent that was asked about and its children.
 */
public class CPSGetChildrenPathsResponseMessage extends CPSResponseMessage {
    private static final long serialVersionUID = 4993925591447011540L;

    private Path parent;

    private ArrayList<RemotePath> children = new ArrayList<RemotePath>();

    public CPSGetChildrenPathsResponseMessage() {
    }

    /**
     * The children are copied into a list of their own, so any collection can be passed and still
     * be serialized.
     */
    public CPSGetChildrenPathsResponseMessage(Path parent, Collection<RemotePath> children) {
        this.parent = parent;
        this.children = new ArrayList<RemotePath>(children);
    }

    public Path getParentPath() {
        return parent;
    }

    public Collection<RemotePath> getChildren() {
        return children;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPSGetChildrenPathsResponseMessage msg = (CPSGetChildrenPathsResponseMessage) o;
        this.parent = msg.parent;
        this.children = msg.children;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
