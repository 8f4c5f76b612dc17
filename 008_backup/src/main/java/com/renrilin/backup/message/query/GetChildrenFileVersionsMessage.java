package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks the source for the versions of the children of a folder (as of the query's timestamp); the
 * answer comes back as a Result.
 */
public class GetChildrenFileVersionsMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 2153170719911958447L;

	private BackupQueryData backupQueryData;

	public GetChildrenFileVersionsMessage() {
	}

	public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
		this.backupQueryData = backupQueryData;
	}

	public BackupQueryData getBackupQueryData() {
		return backupQueryData;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + backupQueryData + "]";
	}

	/**
	 * The children found, still encrypted; the target decrypts them with its own key.
	 */
	public static class Result extends Message implements IBackupTargetMessage {
		private static final long serialVersionUID = -3962802557359880712L;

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
