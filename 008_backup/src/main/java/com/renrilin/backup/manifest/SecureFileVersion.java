/*
 * Pairs an encrypted backup file entry with a Version and serializes them as one record: the
 * SecureBackupFile layout immediately followed by the Version bytes. Reading from a ByteBuffer
 * relies on SecureBackupFile leaving the position right after its path bytes, so the Version can
 * be read next. Converting to a FileVersion delegates decryption to SecureBackupFile.toBackupFile.
 * Ordering is by file id, then by version, and this is what the TreeSet returned by fromBytes
 * sorts on.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeSet;

public class SecureFileVersion implements IFileVersion, Comparable<SecureFileVersion>, Serializable {

	private static final long serialVersionUID = -7837402115785234918L;

	private final SecureBackupFile backupFile;

	private Version version;

	public SecureFileVersion(SecureBackupFile backupFile, Version version) {
		this.backupFile = backupFile;
		this.version = version;
	}

	public SecureFileVersion(byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	public SecureFileVersion(ByteBuffer buf) {
		this.backupFile = new SecureBackupFile(buf);
		this.version = new Version(buf);
	}

	public SecureFileVersion(FileVersion fileVersion, Blowfish128 cipher128Bit) {
		// Encrypts the path now, and the new SecureBackupFile keeps the plain BackupFile as its
		// cache.
		this.backupFile = new SecureBackupFile(fileVersion.getBackupFile(), cipher128Bit);
		this.version = fileVersion.getVersion();
	}

	public FileVersion toFileVersion(Blowfish128 cipher128Bit) {
		return new FileVersion(backupFile.toBackupFile(cipher128Bit), version);
	}

	public FileId getFileId() {
		return backupFile.getFileId();
	}

	public long getTimestamp() {
		return version.getTimestamp();
	}

	public SecureBackupFile getBackupFile() {
		return backupFile;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public boolean isFile() {
		return backupFile.isFile();
	}

	public boolean isDirectory() {
		return backupFile.isDirectory();
	}

	public boolean isSymlink() {
		return backupFile.isSymlink();
	}

	public boolean isResourceFile() {
		return backupFile.isResourceFile();
	}

	// ========================================================================
	// COMPARING
	// ========================================================================

	public int compareTo(SecureFileVersion another) {
		// File id decides first; only entries with the same id are ordered by Version.
		int compare = getBackupFile().compareTo(another.getBackupFile());
		if (compare == 0) {
			compare = getVersion().compareTo(another.getVersion());
		}
		return compare;
	}

	// ========================================================================
	// SERIALIZING
	// ========================================================================

	public int toBytesLength() {
		// Record size is the entry's 35 header bytes, plus its encrypted path, plus the Version's
		// own byte length.
		return backupFile.toBytesLength() + version.toVersionBytesLength();
	}

	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
		toBytes(buf);
		return buf.array();
	}

	public final void toBytes(ByteBuffer buf) {
		// Writes the entry first and the version second; the ByteBuffer constructor reads them in
		// this order.
		backupFile.toBytes(buf);
		version.toVersionBytes(buf);
	}

	public static Object[] toBytes(Collection<SecureFileVersion> fileVersions) {
		// Null input gives an empty array; otherwise there is one byte[] record per version, in
		// iteration order.
		Object[] byteArrays = new Object[(fileVersions == null ? 0 : fileVersions.size())];
		if (fileVersions != null) {
			int i = 0;
			for (SecureFileVersion fileVersion : fileVersions) {
				byteArrays[i] = fileVersion.toBytes();
				i++;
			}
		}
		return byteArrays;
	}

	public static TreeSet<SecureFileVersion> fromBytes(Object[] byteArrays) {
		// Because this is a TreeSet, records that compare equal (the same file id and the same
		// Version) are kept only once.
		TreeSet<SecureFileVersion> fileVersions = new TreeSet<SecureFileVersion>();
		for (Object element : byteArrays) {
			byte[] byteArray = (byte[]) element;
			fileVersions.add(new SecureFileVersion(byteArray));
		}
		return fileVersions;
	}

	// ========================================================================
	// OBJECT
	// ========================================================================

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// The class short name and the hash code identify the instance, followed by the entry and
		// the version.
		b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		b.append("backupFileEntry = ").append(backupFile);
		b.append(", version = ").append(version);
		b.append("]");
		return b.toString();
	}

	public String toFMFRecordString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(backupFile.toFMFRecordString());
		// Joins the entry's record fields and the version's fields, with a comma between them.
		buffer.append(",").append(version.toFMFRecordString());
		return buffer.toString();
	}

}
