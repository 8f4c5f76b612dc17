/*
 * Holds one backup file entry whose source path stays encrypted, and converts it to and from a
 * binary record: 16-byte file id, 16-byte parent id, one type byte, a two-byte path length, then
 * the encrypted path bytes. The ByteBuffer constructor reads the fields in exactly the order the
 * private toBytes writes them, so the two must change together. Decryption happens only in
 * toBackupFile, whose result is cached in a transient field; the constructor taking a BackupFile
 * fills that cache while it encrypts. Static helpers turn collections into arrays of records and
 * back.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Backup file entry which does NOT decrypt the path until requested by a call to
 * {@link #toBackupFile(Blowfish128)}.
 * <p/>
 * byte[] fileId byte[] parentFileId byte fileType short encPathBytesLength encPathBytes[]
 */
public class SecureBackupFile implements IBackupFile, Comparable<SecureBackupFile>, Serializable {

	private static final long serialVersionUID = -1133841568946205930L;

	private static final int FILE_ID_SIZE = 16;

	private static final int PARENT_FILE_ID_SIZE = 16;

	private static final int TYPE_SIZE = 1;

	private static final int PATH_BYTES_SIZE = 2;

	/**
	 * Header length of a record. For example, a 20-byte encrypted path gives a record of 35 + 20 =
	 * 55 bytes, which is what toBytesLength computes.
	 */
	public static final int FIXED_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + PATH_BYTES_SIZE; // 35

	private FileId fileId;

	private final FileId parentFileId;

	private final byte fileType;

	private final byte[] encPathBytes;

	/**
	 * Decrypted form, built on demand. It is transient, so after Java deserialization it is null
	 * and toBackupFile decrypts again.
	 */
	private transient BackupFile backupFile;

	public SecureBackupFile(FileId fileId, FileId parentFileId, byte fileType, byte[] encPathBytes) {
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = fileType;
		this.encPathBytes = encPathBytes;
	}

	public SecureBackupFile(byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	public SecureBackupFile(ByteBuffer buf) {
		this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.fileType = buf.get();
		// The length read here decides how many following bytes belong to the path. The buffer is
		// left positioned just after them, which lets SecureFileVersion read a Version next.
		short pathLen = buf.getShort();
		this.encPathBytes = new byte[pathLen];
		buf.get(encPathBytes);
	}

	public SecureBackupFile(BackupFile backupFile, Blowfish128 cipher) {
		try {
			this.backupFile = backupFile;
			fileId = backupFile.getFileId();
			parentFileId = backupFile.getParentFileId();
			fileType = backupFile.getFileType();
			// The path is UTF-8 encoded and then encrypted with the given cipher; a
			// CryptoException becomes an unchecked DebugRuntimeException.
			encPathBytes = cipher.encrypt(Utf8.getBytes(backupFile.getSourcePath()));
		} catch (CryptoException e) {
			throw new DebugRuntimeException("BackupFileEntry(): CryptoException " + this + ", " + e, e);
		}
	}

	/**
	 * Synchronized so concurrent callers build the cache once. The cipher is used only on the
	 * first call; later calls return the cached entry whatever cipher they pass.
	 */
	public synchronized BackupFile toBackupFile(Blowfish128 cipher) {
		if (backupFile == null) {
			try {
				// An empty encrypted path, as made by newRemovedSecureBackupFile, yields an empty
				// source path without calling the cipher.
				String sourcePath = encPathBytes.length > 0 ? Utf8.newString(cipher.decrypt(encPathBytes)) : "";
				backupFile = new BackupFile(fileId, parentFileId, fileType, sourcePath);
			} catch (CryptoException e) {
				throw new DebugRuntimeException("toBackupFile(): CryptoException " + this + ", " + e, e);
			}
		}
		return backupFile;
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

	public byte[] getEncPathBytes() {
		return encPathBytes;
	}

	public boolean isRemoved() {
		return BackupFile.isRemoved(fileId);
	}

	public int toBytesLength() {
		return FIXED_SIZE + encPathBytes.length;
	}

	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
		toBytes(buf, encPathBytes);
		return buf.array();
	}

	public void toBytes(ByteBuffer buf) {
		toBytes(buf, encPathBytes);
	}

	/**
	 * Writes the same layout the ByteBuffer constructor reads. The buffer must have at least
	 * toBytesLength() bytes remaining.
	 */
	private void toBytes(ByteBuffer buf, byte[] encPathBytes) {
		short pathLen = (short) encPathBytes.length;
		buf.put(fileId.array());
		buf.put(parentFileId.array());
		buf.put(fileType);
		buf.putShort(pathLen);
		buf.put(encPathBytes);
	}

	/**
	 * Orders by file id only, so two entries with the same id but a different parent, type or path
	 * compare as equal.
	 */
	public int compareTo(SecureBackupFile another) {
		return getFileId().compareTo(another.getFileId());
	}

	// ========================================================================
	// StaticMethods
	// ========================================================================

	public static Object[] toBytes(Collection<SecureBackupFile> backupFilesEntries) {
		// A null collection gives an empty array. Otherwise each element is the byte[] record of
		// one entry, in iteration order.
		Object[] byteArrays = new Object[(backupFilesEntries == null ? 0 : backupFilesEntries.size())];
		if (backupFilesEntries != null) {
			int i = 0;
			for (SecureBackupFile entry : backupFilesEntries) {
				byteArrays[i] = entry.toBytes();
				i++;
			}
		}
		return byteArrays;
	}

	public static List<SecureBackupFile> fromBytes(Object[] byteArrays) {
		List<SecureBackupFile> backupFiles = new ArrayList<SecureBackupFile>(byteArrays.length);
		fromBytesToTarget(byteArrays, backupFiles);
		return backupFiles;
	}
	
	public static void fromBytesToTarget(Object[] byteArrays, Collection<SecureBackupFile> target) {
		for (Object element : byteArrays) {
			// Every element must be a byte[] record as produced by toBytes(Collection); any other
			// type raises ClassCastException.
			byte[] byteArray = (byte[]) element;
			target.add(new SecureBackupFile(byteArray));
		}
	}

	public static SecureBackupFile newRemovedSecureBackupFile() {
		// Uses REMOVED_FILE_ID for both ids, with type 0 and no path bytes, which makes a 35-byte
		// record.
		return new SecureBackupFile(REMOVED_FILE_ID, REMOVED_FILE_ID, (byte) 0, new byte[0]);
	}

	// ========================================================================
	// Object
	// ========================================================================

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SecureBackupFile[");
		sb.append(fileId);
		sb.append(", parent=").append(parentFileId);
		sb.append(", type=").append(fileType);
		sb.append(", encPathBytes.length=").append(encPathBytes != null ? encPathBytes.length : -1);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Emits the file id, parent id, type and encrypted path length, separated by commas, and never
	 * the path itself.
	 */
	public String toFMFRecordString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(fileId);
		buffer.append(",").append(parentFileId);
		buffer.append(",").append(fileType);
		buffer.append(",").append(encPathBytes != null ? encPathBytes.length : -1);
		return buffer.toString();
	}

}
