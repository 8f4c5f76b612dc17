package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.message.Message;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Asks the source for the versions (as of the query's timestamp) of the files the target found by
 * searching the related paths; the answer comes back as a Result.
 */
public class SearchFileVersionsMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = -1094871669125577346L;

	private BackupQueryData backupQueryData;
	private ArrayList<FileId> fileIds;

	public SearchFileVersionsMessage() {
	}

	public SearchFileVersionsMessage(BackupQueryData backupQueryData, Collection<FileId> fileIds) {
		this.backupQueryData = backupQueryData;
		this.fileIds = new ArrayList<FileId>(fileIds);
	}

	public BackupQueryData getBackupQueryData() {
		return backupQueryData;
	}

	public Collection<FileId> getFileIds() {
		return fileIds;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + backupQueryData + ", #fileIds=" + (fileIds != null ? fileIds.size() : 0) + "]";
	}

	/**
	 * The versions found, still encrypted.
	 */
	public static class Result extends Message implements IBackupTargetMessage {
		private static final long serialVersionUID = 7755009251990613290L;

		private BackupQueryData backupQueryData;
		/** The set in its flattened form, which travels. */
		private Object[] fileVersions;

		public Result() {
		}

		public Result(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet) {
			this.backupQueryData = backupQueryData;
			this.fileVersions = fileVersionSet.toBytes();
		}

		public BackupQueryData getBackupQueryData() {
			return backupQueryData;
		}

		public SecureFileVersionSet getFileVersionSet() {
			return new SecureFileVersionSet(fileVersions);
		}
	}
}
