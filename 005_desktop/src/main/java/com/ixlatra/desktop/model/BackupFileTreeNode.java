/*
 * A file tree node backed by a RemotePath, or with a null path when it is built as a special node.
 * Every path-based accessor falls back to an empty name or compare path, or to false, when no path
 * is set.
 */
package com.ixlatra.desktop.model;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.util.logging.Logger;

public class BackupFileTreeNode extends FileTreeNode {

    private static final Logger log = Logger.getLogger(BackupFileTreeNode.class.getName());

    private final RemotePath path;

    public BackupFileTreeNode(RemotePath path, FileTreeNode parent) {
        super(parent);
        this.path = path;
    }

    /**
     * Special nodes carry no path, so they report that they do not exist yet still count as
     * directories.
     */
    public BackupFileTreeNode(FileTreeNode parent, SpecialNode nodeType) {
        super(parent, nodeType);
        this.path = null;
    }

    public String getName() {
        return (path != null) ? path.getName() : "";
    }

    public Path getPath() {
        return path;
    }

    public RemotePath getRemotePath() {
        return path;
    }

    public String getComparePath() {
        return (path != null) ? path.getComparePath() : "";
    }

    public boolean exists() {
        return (path != null) ? path.exists() : false;
    }

    @Override
    public boolean isDirectory() {
        // A pathless node always counts as a directory for the tree.
        if (path == null) {
            return true;
        }
        boolean dir = path.isDirectory();
        boolean alias = path.isAlias();
        boolean pkg = FileUtility.isBundle(getComparePath());
        // A node counts as a directory only when its path is a directory that is neither an alias
        // nor a bundle, where the bundle check uses the compare path.
        return dir && !pkg && !alias;
    }

    @Override
    public String getSortName() {
        return (path == null) ? "" : getName();
    }

    /**
     * The size and timestamp sort keys are always 0, so only the name tells these nodes apart when
     * sorting.
     */
    @Override
    public long getSortSize() {
        return 0;
    }

    @Override
    public long getSortTimestamp() {
        return 0;
    }

}
