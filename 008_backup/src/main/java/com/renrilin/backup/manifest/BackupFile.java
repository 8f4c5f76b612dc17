package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.RestorePath;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A backed up file or folder with its plain source path (see {@link SecureBackupFile} for the encrypted form).
 * <p>
 * Bytes: 16 byte file id, 16 byte parent id, byte type, short path length, UTF-8 path.
 */
public class BackupFile implements IBackupFile, Comparable<BackupFile>, Serializable {
    private static final long serialVersionUID = 2237761594811848447L;

    private final FileId fileId;
    private final FileId parentFileId;
    private final byte fileType;
    private final String sourcePath;

    /** The file to read when backing up, if other than the source path (e.g. a shadow copy). */
    private transient File sourceFile;

    public BackupFile(FileId fileId, FileId parentFileId, byte fileType, String sourcePath) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.sourcePath = sourcePath;
    }

    public BackupFile(FileId fileId, FileId parentFileId, FileStat fileStat) {
        this(fileId, parentFileId, fileStat.getFileType(), fileStat.getSafePath());
        this.sourceFile = fileStat.getFile();
    }

    public BackupFile(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public BackupFile(ByteBuffer buf) {
        byte[] id = new byte[16];
        buf.get(id);
        fileId = new FileId(id);
        id = new byte[16];
        buf.get(id);
        parentFileId = new FileId(id);
        fileType = buf.get();
        byte[] path = new byte[buf.getShort() & 0xFFFF];
        buf.get(path);
        sourcePath = new String(path, StandardCharsets.UTF_8);
    }

    /**
     * True for the id that marks a removed manifest entry.
     */
    public static boolean isRemoved(FileId fileId) {
        return REMOVED_FILE_ID.equals(fileId);
    }

    public FileId getFileId() {
        return fileId;
    }

    public FileId getParentFileId() {
        return parentFileId;
    }

    public byte getFileType() {
        return fileType;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * The last part of the source path.
     */
    public String getName() {
        String p = sourcePath.endsWith("/") && sourcePath.length() > 1 ? sourcePath.substring(0, sourcePath.length() - 1)
                : sourcePath;
        int i = p.lastIndexOf('/');
        return i >= 0 && p.length() > 1 ? p.substring(i + 1) : p;
    }

    public Path getPath() {
        return new Path(sourcePath, isDirectory());
    }

    /** The path to pick this file for a restore by. */
    public RestorePath getRestorePath() {
        return new RestorePath(sourcePath, isDirectory(), fileId);
    }

    public File getSourceFile() {
        return sourceFile != null ? sourceFile : new File(sourcePath);
    }

    /**
     * The file to read for a version of the given length (the same file whatever the length).
     */
    public File getSourceFile(long sourceLength) {
        return getSourceFile();
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    public boolean isFile() {
        return FileStat.isFile(fileType);
    }

    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }

    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return FileStat.isResourceFile(fileType);
    }

    public boolean isRemoved() {
        return isRemoved(fileId);
    }

    public byte[] toBytes() {
        byte[] path = sourcePath.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(16 + 16 + 1 + 2 + path.length);
        toBytes(buf, path);
        return buf.array();
    }

    public void toBytes(ByteBuffer buf) {
        toBytes(buf, sourcePath.getBytes(StandardCharsets.UTF_8));
    }

    private void toBytes(ByteBuffer buf, byte[] path) {
        buf.put(fileId.array());
        buf.put(parentFileId.array());
        buf.put(fileType);
        buf.putShort((short) path.length);
        buf.put(path);
    }

    public int compareTo(BackupFile o) {
        return sourcePath.compareTo(o.sourcePath);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BackupFile && fileId.equals(((BackupFile) obj).fileId);
    }

    @Override
    public int hashCode() {
        return fileId.hashCode();
    }

    public String toFMFRecordString() {
        return fileId + "," + parentFileId + "," + fileType + "," + sourcePath;
    }

    @Override
    public String toString() {
        return "BackupFile[" + fileId + ", parent=" + parentFileId + ", type=" + fileType + ", " + sourcePath + "]";
    }
}
