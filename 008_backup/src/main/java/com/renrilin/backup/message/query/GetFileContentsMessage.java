/*
 * Defines a request and its reply for the contents of a folder as of the query's timestamp. The
 * outer message, of the IBackupSourceMessage kind, holds the BackupQueryData; the nested Result,
 * of the IBackupTargetMessage kind, pairs that query data with the FileContents found, so a reply
 * carries the query it answers.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks the source for the contents of a folder as of the query's timestamp; the answer comes back
 * as a Result.
 */
public class GetFileContentsMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 4387004116447207377L;

	private BackupQueryData backupQueryData;

	public GetFileContentsMessage() {
	}

	public GetFileContentsMessage(BackupQueryData backupQueryData) {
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
	 * The contents found.
	 */
	public static class Result extends Message implements IBackupTargetMessage {
		private static final long serialVersionUID = -4170398553818498316L;

		private BackupQueryData backupQueryData;
		private FileContents fileContents;

		public Result() {
		}

		/**
		 * Keeps both references as given; fileContents is not checked, so a Result may carry null
		 * contents.
		 */
		public Result(BackupQueryData backupQueryData, FileContents fileContents) {
			this.backupQueryData = backupQueryData;
			this.fileContents = fileContents;
		}

		public BackupQueryData getBackupQueryData() {
			return backupQueryData;
		}

		public FileContents getFileContents() {
			return fileContents;
		}
	}
}
