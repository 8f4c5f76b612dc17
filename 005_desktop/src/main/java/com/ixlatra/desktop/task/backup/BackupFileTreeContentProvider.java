/*
 * Supplies a JFace tree viewer with backup file nodes. Roots come from the model passed in as
 * input, and children are filtered through an injected path predicate. Whether a node can expand
 * is decided from its ignore, loading and directory flags. While a node is still loading, it shows
 * a single placeholder child. An unloaded directory reports children, so the viewer draws an
 * expand arrow before anything has been fetched.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.BackupFileTreeModel;
import com.ixlatra.desktop.model.BackupFileTreeNode;
import com.ixlatra.desktop.model.FileTreeNode;
import com.renrilin.io.path.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class BackupFileTreeContentProvider implements ITreeContentProvider {

    private final IPathSetProvider pathSetProvider;

    public BackupFileTreeContentProvider(IPathSetProvider pathSetProvider) {
        this.pathSetProvider = pathSetProvider;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // The input must be a BackupFileTreeModel; any other input throws ClassCastException here.
        BackupFileTreeModel model = (BackupFileTreeModel) inputElement;
        Collection<FileTreeNode> nodes = model.getRoots();
        Object[] elements = nodes.toArray();
        return elements;
    }

    /**
     * Returns the children whose paths are included by the path set provider.
     */
    @Override
    public Object[] getChildren(Object parentElement) {
        BackupFileTreeNode node = (BackupFileTreeNode) parentElement;
        if (node.isLoadingChildren()) {
            // A new placeholder node with the LOADING marker is built on every call, so the viewer
            // shows one loading row until the real children arrive.
            return new Object[] { new BackupFileTreeNode(node, FileTreeNode.SpecialNode.LOADING) };
        } else if (node.getChildren() != null) {
            List<FileTreeNode> allChildren = node.getChildren();
            List<BackupFileTreeNode> chosenChildren = new ArrayList<BackupFileTreeNode>();
            for (FileTreeNode c : allChildren) {
                BackupFileTreeNode childNode = (BackupFileTreeNode) c;
                // Excluded children are dropped and the rest keep their order; for example, three
                // loaded children with one excluded path give a two-element array.
                if (pathSetProvider.isPathIncluded(childNode.getPath())) {
                    chosenChildren.add(childNode);
                }
            }
            return chosenChildren.toArray();
        } else {
            // Null means the children were never fetched; hasChildren decides separately whether
            // an expand arrow is drawn in that case.
            return null;
        }
    }

    @Override
    public Object getParent(Object element) {
        BackupFileTreeNode node = (BackupFileTreeNode) element;
        return node.getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        BackupFileTreeNode node = (BackupFileTreeNode) element;
        boolean hasChildren = false;
        // The branch order matters: an ignored node is never expandable, even while loading or
        // when it is a directory, and a loading placeholder itself never expands.
        if (node.isIgnore()) {
            hasChildren = false;
        } else if (node.isLoadingChildren()) {
            hasChildren = true;
        } else if (node.isLoadingNode()) {
            hasChildren = false;
        } else if (!node.isChildrenLoaded() && node.isDirectory()) {
            hasChildren = true;
        } else if (node.isChildrenLoaded() && node.getChildren().size() > 0) {
            hasChildren = true;
        }
        return hasChildren;
    }

    /**
     * A predicate that decides which child paths appear in the tree; the constructor's caller
     * supplies it.
     */
    public interface IPathSetProvider {

        boolean isPathIncluded(Path path);
    }

}
