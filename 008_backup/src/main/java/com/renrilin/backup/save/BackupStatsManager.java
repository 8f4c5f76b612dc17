package com.renrilin.backup.save;

import com.renrilin.backup.manifest.ManifestManager;

/**
 * Keeps a target's backup stats in step with its backup queue: the todos waiting, the file being
 * analysed and the one being sent, and the bytes done.
 */
public class BackupStatsManager {
	private final ManifestManager manifestMgr;

	public BackupStatsManager(ManifestManager manifestMgr) {
		this.manifestMgr = manifestMgr;
	}

	public BackupStats getStats() {
		return manifestMgr.getStats();
	}

	/**
	 * Takes the remaining files and bytes from the todo set.
	 */
	public void setFileTodoSetInfo(FileTodoSet fileTodoSet) {
		BackupStats stats = getStats();
		stats.setNumRemainingFilesToBackup(fileTodoSet.getNumTodos());
		stats.setNumRemainingSourceBytes(fileTodoSet.getTotalSourceLength());
	}

	public void resetFileTodoStats() {
		BackupStats stats = getStats();
		stats.setNumRemainingFilesToBackup(0);
		stats.setNumRemainingSourceBytes(0);
	}

	public void addFileTodoIndex(FileTodoIndex index) {
		BackupStats stats = getStats();
		stats.adjustNumRemainingFilesToBackup(1);
		stats.adjustNumRemainingSourceBytes(index.getSourceLength());
	}

	public void removeFileTodoIndex(FileTodoIndex index) {
		BackupStats stats = getStats();
		stats.adjustNumRemainingFilesToBackup(-1);
		stats.adjustNumRemainingSourceBytes(-index.getSourceLength());
	}

	/**
	 * A todo is done: one file less, and whatever of its bytes was not counted done while sending.
	 */
	public void removeInProgressFileTodo(FileTodo fileTodo) {
		BackupStats stats = getStats();
		stats.adjustNumRemainingFilesToBackup(-1);
		long notCounted = fileTodo.getFileTodoIndex().getSourceLength() - fileTodo.getNumBytesSent();
		if (notCounted > 0) {
			stats.adjustNumRemainingSourceBytes(-notCounted);
		}
		synchronized (stats) {
			if (stats.getAnalyzingFileTodo() == fileTodo) {
				stats.setAnalyzingFileTodo(null);
			}
			if (stats.getSendingFileTodo() == fileTodo) {
				stats.setSendingFileTodo(null);
			}
		}
	}

	public void setAnalyzingFileTodo(FileTodo fileTodo) {
		getStats().setAnalyzingFileTodo(fileTodo);
	}

	public void setSendingFileTodo(FileTodo fileTodo) {
		getStats().setSendingFileTodo(fileTodo);
	}

	/**
	 * A new block of the file was cut and queued.
	 */
	public void addBackupData(FileTodo fileTodo, long numSourceBytes) {
		fileTodo.addBytesAnalyzed(numSourceBytes);
	}

	/**
	 * A block of the file is in the archive already: analysed and done at once.
	 */
	public void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
		fileTodo.addBytesAnalyzed(numSourceBytes);
		completed(fileTodo, numSourceBytes);
	}

	/**
	 * A new block of the file was sent: numActualBytes on the wire for numSourceBytes of the file.
	 */
	public void sendBackupData(FileTodo fileTodo, long numActualBytes, long numSourceBytes) {
		getStats().incrementSessionActualBytesSent(numActualBytes);
		completed(fileTodo, numSourceBytes);
	}

	private void completed(FileTodo fileTodo, long numSourceBytes) {
		BackupStats stats = getStats();
		fileTodo.addBytesSent(numSourceBytes);
		stats.adjustNumRemainingSourceBytes(-numSourceBytes);
		stats.addSessionSourceBytesCompleted(numSourceBytes);
	}

	public void startBackupRun() {
		getStats().resetBackupRunStats();
	}

	public void stopBackupRun() {
		BackupStats stats = getStats();
		stats.getSessionStopwatch().stop();
		stats.setAnalyzingFileTodo(null);
		stats.setSendingFileTodo(null);
	}
}
