package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.Serializable;

/**
 * How many files and folders, and how many bytes, a file or folder holds (itself and everything below it).
 */
public class FileContents implements Serializable {
    private static final long serialVersionUID = 4012209561925733520L;

    private final FileId fileId;
    private int numFiles;
    private int numDirectories;
    private long size;

    public FileContents(FileId fileId) {
        this.fileId = fileId;
    }

    /**
     * Counts the version: a folder as a directory, anything else as a file with its length.
     */
    public void addToContents(IFileVersion fileVersion) {
        if (fileVersion.isDirectory()) {
            numDirectories++;
        } else {
            numFiles++;
            size += fileVersion.getVersion().getSourceLength();
        }
    }

    public FileId getFileId() {
        return fileId;
    }

    public boolean isEmpty() {
        return numFiles == 0 && numDirectories == 0;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public void setNumFiles(int numFiles) {
        this.numFiles = numFiles;
    }

    public int getNumDirectories() {
        return numDirectories;
    }

    public void setNumDirectories(int numDirectories) {
        this.numDirectories = numDirectories;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "FileContents[" + fileId + ", #files=" + numFiles + ", #dirs=" + numDirectories + ", size=" + size + "]";
    }
}
