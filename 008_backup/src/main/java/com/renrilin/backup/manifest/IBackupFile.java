/*
 * Defines a backup manifest file entry: its file id and parent id, a type byte with file,
 * directory, symlink and resource queries, and removal state. It serializes either to a new byte
 * array, into a caller's ByteBuffer, or as a record string.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public interface IBackupFile {

	public static final FileId REMOVED_FILE_ID = new FileId(MD5Value.NULL);

	public abstract FileId getFileId();

	public abstract FileId getParentFileId();

	public abstract byte getFileType();

	public abstract boolean isFile();

	public abstract boolean isDirectory();

	public abstract boolean isSymlink();

	public boolean isResourceFile();

	public boolean isRemoved();

	public abstract byte[] toBytes();

	public abstract void toBytes(ByteBuffer buf);

	public abstract String toFMFRecordString();

}
