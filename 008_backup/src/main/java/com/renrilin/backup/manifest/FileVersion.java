package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;

import java.io.File;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A backed up file paired with one of its versions. Bytes: the backup file's bytes followed by the version bytes.
 */
public class FileVersion implements IFileVersion, Comparable<FileVersion>, Serializable {
    private static final long serialVersionUID = -4379432470606411453L;

    private final BackupFile backupFile;
    private Version version;

    public FileVersion(BackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    public FileVersion(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        backupFile = new BackupFile(buf);
        version = new Version(buf);
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public long getTimestamp() {
        return version.getTimestamp();
    }

    public boolean isFile() {
        return backupFile.isFile();
    }

    public boolean isDirectory() {
        return backupFile.isDirectory();
    }

    /** A folder that is not a bundle (a folder shown as one file, e.g. an application). */
    public boolean isDirectoryAndNotBundle() {
        return isDirectory() && !FileUtility.isBundle(backupFile.getSourcePath());
    }

    /** The file this version is restored to at the path. */
    public File getFile(String path) {
        return new File(path);
    }

    public boolean isSymlink() {
        return backupFile.isSymlink();
    }

    public boolean isResourceFile() {
        return backupFile.isResourceFile();
    }

    public byte[] toBytes() {
        byte[] bf = backupFile.toBytes();
        ByteBuffer buf = ByteBuffer.allocate(bf.length + version.toVersionBytesLength());
        buf.put(bf);
        version.toVersionBytes(buf);
        return buf.array();
    }

    /**
     * By path, then by version time.
     */
    public int compareTo(FileVersion o) {
        int c = backupFile.compareTo(o.backupFile);
        return c != 0 ? c : version.compareTo(o.version);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileVersion && compareTo((FileVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        return backupFile.hashCode() ^ version.hashCode();
    }

    @Override
    public String toString() {
        return "FileVersion[" + backupFile + ", " + version + "]";
    }
}
