package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies RestoreFileTreeNode elements lazily. Unloaded nodes get a placeholder child so the tree
 * can still show an expander.
 */
public class RestoreFileTreeContentProvider implements ITreeContentProvider {

    @Override
    public void dispose() {
        // implementation not needed
    }

    @Override
    public Object[] getChildren(Object element) {
        final RestoreFileTreeNode node = (RestoreFileTreeNode) element;
        // If we've already loaded children, just return them
        if (node.isChildrenLoaded()) {
            return node.getChildren().toArray();
        } else {
            // Otherwise, just return a loading node,
            // so the tree shows it has some children
            return new Object[] { new RestoreFileTreeNode(node, FileTreeNode.SpecialNode.LOADING) };
        }
    }

    @Override
    public Object getParent(Object element) {
        final RestoreFileTreeNode node = (RestoreFileTreeNode) element;
        return node.getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        final RestoreFileTreeNode node = (RestoreFileTreeNode) element;
        // Loading or Empty nodes can't have children
        if (node.isLoadingNode() || node.isEmptyNode()) {
            return false;
        }

        // If this is a version node, it cannot have children
        if (node.getVersion() != null) {
            return false;
        }

        // File and search nodes might have children
        if (node.getFileVersion() != null || node.getVersion() != null || node.isSearchNode()) {
            // If we know that it has no children, then it does not have children;
            // otherwise, assume that it does have children
            if (node.isChildrenLoaded() && node.getChildren() != null && node.getChildren().size() == 0) {
                return false;
            }
            return true;
        }

        // Some other kind of node that we know
        // has no children
        return false;
    }

    @Override
    public Object[] getElements(Object input) {

        final RestoreFileTreeModel model = (RestoreFileTreeModel) input;
        if (model != null) {
            return model.getRootNodes().toArray();
        }

        // Return one empty node
        return new Object[] { new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.EMPTY) };
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // implementation not needed
    }
}
