package com.ixlatra.desktop.components.tree;

/**
 * Placeholder child shown under a directory while its children are being fetched.
 */
public class LoadingNode {

    private final Object parent;

    public LoadingNode(Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }
}
