/*
 * Backs a JFace tree viewer with remote directories that arrive in batches. addRemotePath records
 * each path and links it under a known parent, setLoadingChildren and setChildrenLoaded track each
 * directory's fetch by compare path, and the viewer's getChildren, hasChildren and getParent read
 * these maps. Until a directory is marked loaded it answers with its placeholder, which
 * setChildrenLoaded drops before refreshing that directory.
 */
package com.ixlatra.desktop.components.tree;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Directories on the service's computer, filled in as they arrive. Paths are keyed by their compare
 * path; a path whose parent is not known is a root. A directory whose children have not arrived
 * shows one LoadingNode.
 */
public class RemoteDirectoryContentProvider implements ITreeContentProvider {

    /**
     * Every path added, keyed by compare path; getParent and addRemotePath look parent paths up
     * here, so a parent path must be in the same form as a compare path.
     */
    private final Map<String, RemotePath> paths = new HashMap<String, RemotePath>();
    private final Map<String, List<RemotePath>> children = new HashMap<String, List<RemotePath>>();
    private final List<RemotePath> roots = new ArrayList<RemotePath>();
    private final Set<String> loaded = new HashSet<String>();
    /**
     * Read by isLoadingChildren; setChildrenLoaded moves a path from here to loaded.
     */
    private final Set<String> loading = new HashSet<String>();
    /**
     * One placeholder per directory, reused on each getChildren call so the viewer sees the same
     * element until the children arrive.
     */
    private final Map<String, LoadingNode> loadingNodes = new HashMap<String, LoadingNode>();

    /**
     * Set by inputChanged; null until then, and refresh does nothing while it is.
     */
    private Viewer viewer;

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        this.viewer = viewer;
    }

    public void dispose() {
    }

    public Object[] getElements(Object input) {
        return roots.toArray();
    }

    public Object[] getChildren(Object node) {
        if (!(node instanceof RemotePath)) {
            return new Object[0];
        }
        final String key = ((RemotePath) node).getComparePath();
        if (loaded.contains(key)) {
            final List<RemotePath> list = children.get(key);
            return list == null ? new Object[0] : list.toArray();
        }
        LoadingNode ln = loadingNodes.get(key);
        if (ln == null) {
            ln = new LoadingNode(node);
            loadingNodes.put(key, ln);
        }
        return new Object[] { ln };
    }

    public Object getParent(Object node) {
        if (node instanceof LoadingNode) {
            return ((LoadingNode) node).getParent();
        }
        if (node instanceof RemotePath) {
            final String parent = ((RemotePath) node).getParentPath();
            return parent == null ? null : paths.get(parent);
        }
        return null;
    }

    public boolean hasChildren(Object node) {
        if (node instanceof RemotePath) {
            final RemotePath path = (RemotePath) node;
            if (loaded.contains(path.getComparePath())) {
                final List<RemotePath> list = children.get(path.getComparePath());
                return list != null && !list.isEmpty();
            }
            // Before its children arrive a directory reports children, so the viewer draws an
            // expander; once loaded, an empty folder reports none and loses it.
            return path.isDirectory();
        }
        return false;
    }

    public boolean isChildrenLoaded(Object node) {
        return node instanceof RemotePath && loaded.contains(((RemotePath) node).getComparePath());
    }

    public void setLoadingChildren(Object node) {
        if (node instanceof RemotePath) {
            loading.add(((RemotePath) node).getComparePath());
        }
    }

    public boolean isLoadingChildren(Object node) {
        return node instanceof RemotePath && loading.contains(((RemotePath) node).getComparePath());
    }

    /**
     * Adds directories: each goes under its parent if the parent is known, else among the roots.
     */
    public void addRemotePath(List<RemotePath> list) {
        for (RemotePath path : list) {
            final String key = path.getComparePath();
            // A path already known is skipped, so a duplicate keeps the first instance and its
            // place.
            if (paths.containsKey(key)) {
                continue;
            }
            paths.put(key, path);
            final String parent = path.getParentPath();
            // The parent must be added before the child, earlier in this list or in an earlier
            // call; otherwise the child is put among the roots and stays there.
            if (parent != null && paths.containsKey(parent)) {
                List<RemotePath> siblings = children.get(parent);
                if (siblings == null) {
                    siblings = new ArrayList<RemotePath>();
                    children.put(parent, siblings);
                }
                siblings.add(path);
            } else {
                roots.add(path);
            }
        }
        refresh(null);
    }

    /**
     * All children of the directory have arrived.
     */
    public void setChildrenLoaded(String nodePath) {
        loading.remove(nodePath);
        loaded.add(nodePath);
        loadingNodes.remove(nodePath);
        // For an unknown path, paths.get gives null and refresh redraws the whole tree.
        refresh(paths.get(nodePath));
    }

    public RemotePath getRemotePath(String nodePath) {
        return paths.get(nodePath);
    }

    public void clear() {
        paths.clear();
        children.clear();
        roots.clear();
        loaded.clear();
        loading.clear();
        loadingNodes.clear();
        refresh(null);
    }

    private void refresh(Object node) {
        // Only a structured viewer whose control is live is refreshed; any other viewer or a
        // disposed control is left alone.
        if (viewer instanceof org.eclipse.jface.viewers.StructuredViewer && viewer.getControl() != null
                && !viewer.getControl().isDisposed()) {
            if (node == null) {
                viewer.refresh();
            } else {
                ((org.eclipse.jface.viewers.StructuredViewer) viewer).refresh(node);
            }
        }
    }
}
