/*
 * Defines a node in the restore tree. A node is one of three kinds: a placeholder for a special
 * state, a backed-up file or directory taken from a FileVersion, or a single past version of a
 * file taken from a Version. The constructors fill in size, file count and directory count when
 * these are already known, and the sorting methods derive their keys from whichever source object
 * is set.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.task.restore.RestorePanel;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.io.FileUtility;

public class RestoreFileTreeNode extends FileTreeNode {

    private FileVersion fileVersion;
    private Version version;
    private boolean sizeInfoLoaded = false;
    private long size = -1;
    /**
     * A value of -1 means unknown; this is the state of placeholders and of directories until
     * their counts are set through the setters.
     */
    private int files = -1;
    private int directories = -1;
    private RestorePanel.UnavailableReason unavailableReason;
    private boolean searching = false;

    public RestoreFileTreeNode(FileTreeNode parent, SpecialNode nodeType) {
        super(parent, nodeType);

        // Only a SEARCH placeholder starts in the searching state; doneSearching clears it once
        // results arrive.
        if (SpecialNode.SEARCH.equals(nodeType)) {
            this.searching = true;
        }
    }

    public RestoreFileTreeNode(RestoreFileTreeNode parent, FileVersion fileVersion) {
        super(parent);
        this.fileVersion = fileVersion;
        // A plain file counts as fully sized, for example 1 file, 0 directories and its source
        // length in bytes. A directory keeps -1 values and sizeInfoLoaded false until its totals
        // are supplied.
        if (fileVersion.getBackupFile().isDirectory() == false) {
            size = fileVersion.getVersion().getSourceLength();
            files = 1;
            directories = 0;
            sizeInfoLoaded = true;
        } else {
            sizeInfoLoaded = false;
        }

        this.searching = false;
    }

    public RestoreFileTreeNode(RestoreFileTreeNode parent, Version version) {
        super(parent);
        this.version = version;
        // A version node always stands for one file, so its counts are known as soon as it is
        // created.
        size = version.getSourceLength();
        files = 1;
        directories = 0;
        sizeInfoLoaded = true;

        this.searching = false;
    }

    public boolean isSearching() {
        return this.searching;
    }

    public void doneSearching() {
        this.searching = false;
    }

    public RestorePanel.UnavailableReason getUnavailableReason() {
        return this.unavailableReason;
    }

    public void setUnavailableReason(final RestorePanel.UnavailableReason unavailableReason) {
        this.unavailableReason = unavailableReason;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version v) {
        this.version = v;
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }

    public void setRestoreFile(FileVersion fileVersion) {
        this.fileVersion = fileVersion;
    }

    public void setSizeInfoLoaded(boolean sizeInfoLoaded) {
        this.sizeInfoLoaded = sizeInfoLoaded;
    }

    public boolean isSizeInfoLoaded() {
        return sizeInfoLoaded;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public int getFiles() {
        return files;
    }

    public void setDirectories(int directories) {
        this.directories = directories;
    }

    public int getDirectories() {
        return directories;
    }

    @Override
    public boolean isDirectory() {
        if (fileVersion != null) {
            // Bundle paths are reported as non-directories, so they appear as leaves even though
            // they are directories; version nodes and placeholders are never directories.
            boolean dir = fileVersion.isDirectory();
            boolean pkg = FileUtility.isBundle(fileVersion.getBackupFile().getSourcePath());
            return dir && !pkg;
        }

        return false;
    }

    @Override
    public String getSortName() {
        if (fileVersion != null) {
            return fileVersion.getBackupFile().getSourcePath();
        } else {
            // Placeholders sort with an empty name.
            return "";
        }
    }

    @Override
    public long getSortSize() {
        if (fileVersion != null) {
            // Directories and placeholders sort as 0 for both size and timestamp, so they come
            // first in an ascending sort.
            if (fileVersion.getBackupFile().isDirectory() == true) {
                return 0;
            } else {
                return fileVersion.getVersion().getSourceLength();
            }
        } else if (version != null) {
            return version.getSourceLength();
        } else {
            return 0;
        }
    }

    @Override
    public long getSortTimestamp() {
        if (fileVersion != null) {
            if (fileVersion.getBackupFile().isDirectory() == true) {
                return 0;
            } else {
                return fileVersion.getTimestamp();
            }
        } else if (version != null) {
            return version.getTimestamp();
        } else {
            return 0;
        }
    }

}
