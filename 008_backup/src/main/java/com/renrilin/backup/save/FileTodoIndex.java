package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;

import java.io.Serializable;

/**
 * The persisted part of a file todo: which file, what to do with it (save, delete or remove), and
 * its length and last-modified time when it was found.
 */
public class FileTodoIndex implements Serializable {
	private static final long serialVersionUID = 3744938563066087815L;

	private static final byte SAVE = 0;
	private static final byte DELETE = 1;
	private static final byte REMOVE = 2;

	private final BackupFile backupFile;
	private final byte action;
	private final boolean newFile;
	private final long sourceLength;
	private final long sourceLastMod;

	private FileTodoIndex(BackupFile backupFile, byte action, boolean newFile, long sourceLength, long sourceLastMod) {
		this.backupFile = backupFile;
		this.action = action;
		this.newFile = newFile;
		this.sourceLength = sourceLength;
		this.sourceLastMod = sourceLastMod;
	}

	/**
	 * A file to save; newFile when the archive has no version of it yet.
	 */
	public static FileTodoIndex newIndex(BackupFile backupFile, boolean newFile, long sourceLength, long sourceLastMod) {
		return new FileTodoIndex(backupFile, SAVE, newFile, sourceLength, sourceLastMod);
	}

	/**
	 * A file gone from disk, to be marked deleted; the time is that of its last version.
	 */
	public static FileTodoIndex newDeletedIndex(BackupFile backupFile, long sourceLastMod) {
		return new FileTodoIndex(backupFile, DELETE, false, 0L, sourceLastMod);
	}

	/**
	 * A file no longer selected for backup, to be removed from the archive.
	 */
	public static FileTodoIndex newRemovedIndex(BackupFile backupFile) {
		return new FileTodoIndex(backupFile, REMOVE, false, 0L, 0L);
	}

	public FileId getFileId() {
		return backupFile.getFileId();
	}

	public BackupFile getBackupFile() {
		return backupFile;
	}

	public boolean isNewFile() {
		return newFile;
	}

	public boolean isDeleted() {
		return action == DELETE;
	}

	public boolean isRemoved() {
		return action == REMOVE;
	}

	public long getSourceLength() {
		return sourceLength;
	}

	public long getSourceLastMod() {
		return sourceLastMod;
	}

	@Override
	public String toString() {
		String what = isRemoved() ? "REMOVE" : (isDeleted() ? "DELETE" : (newFile ? "NEW" : "SAVE"));
		return "FileTodoIndex[" + what + " " + backupFile + ", len=" + sourceLength + ", lastMod=" + sourceLastMod + "]";
	}
}
