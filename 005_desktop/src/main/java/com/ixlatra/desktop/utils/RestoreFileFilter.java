package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.renrilin.backup.manifest.Version;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filters out RestoreFileTreeNode items with a version that occurred after the
 * set timestamp. Items without a version are kept.
 *
 */
public class RestoreFileFilter extends ViewerFilter {

    /**
     * Latest version timestamp to show.
     */
    private final long timestamp;

    /**
     * Creates a restore file filter using the specified timestamp.
     */
    public RestoreFileFilter(long timestamp) {
        super();
        this.timestamp = timestamp;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // Every element in the viewer needs to be a RestoreFileTreeNode, or the cast fails.
        RestoreFileTreeNode node = (RestoreFileTreeNode) element;
        if (node.getVersion() == null) {
            return true;
        }
        Version version = node.getVersion();
        // The bound is inclusive: a version stamped exactly at the timestamp is still shown.
        return version.getTimestamp() <= timestamp;
    }
}
