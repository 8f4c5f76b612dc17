/*
 * Keeps the root nodes of a tree of backup file paths. setFileSystemRoots logs the given roots,
 * rebuilds one parentless BackupFileTreeNode per path, and then notifies listeners.
 */
package com.ixlatra.desktop.model;

import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class BackupFileTreeModel extends Model {

    private static final Logger log = Logger.getLogger(BackupFileTreeModel.class.getName());

    protected final List<FileTreeNode> rootNodes = new ArrayList<FileTreeNode>();

    /**
     * Returns the live list, not a copy, so callers see later rebuilds.
     */
    public Collection<FileTreeNode> getRoots() {
        return rootNodes;
    }

    public void setFileSystemRoots(Collection<RemotePath> roots) {
        log.config("BackupFileTreeModel.fileSystemRoots:");
        for (RemotePath path : roots) {
            log.config("  " + path);
        }

        // Old roots are dropped even when the new collection is empty. The logging loop above
        // already requires roots to be non-null.
        rootNodes.clear();
        if (LangUtils.hasElements(roots)) {
            for (RemotePath rootPath : roots) {
                rootNodes.add(new BackupFileTreeNode(rootPath, null));
            }
        }
        notifyUpdate();
    }

}
