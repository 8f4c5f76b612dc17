/*
 * Defines a request and its reply for fetching every version of one file. The outer message, of
 * the IBackupSourceMessage kind, carries a BackupQueryData; the nested Result, of the
 * IBackupTargetMessage kind, sends that same query data back together with the VersionSet found,
 * so each reply carries the query it answers.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks the source for every version of a file; the answer comes back as a Result.
 */
public class GetAllVersionsMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = -5727286745405305006L;

	private BackupQueryData backupQueryData;

	public GetAllVersionsMessage() {
	}

	public GetAllVersionsMessage(BackupQueryData backupQueryData) {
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
	 * The versions found.
	 */
	public static class Result extends Message implements IBackupTargetMessage {
		private static final long serialVersionUID = 6903915406245386380L;

		private BackupQueryData backupQueryData;
		private VersionSet versionSet;

		public Result() {
		}

		/**
		 * Keeps both references as given, with no copy and no null check on either.
		 */
		public Result(BackupQueryData backupQueryData, VersionSet versionSet) {
			this.backupQueryData = backupQueryData;
			this.versionSet = versionSet;
		}

		public BackupQueryData getBackupQueryData() {
			return backupQueryData;
		}

		public VersionSet getVersionSet() {
			return versionSet;
		}
	}
}
