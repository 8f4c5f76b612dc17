package com.renrilin.backup;

/**
 * What the backup schedule drives: starting, stopping and enabling backup.
 */
public interface IBackupManager {

	void start();

	void stop();

	void enableBackup(boolean enable, BackupNotReadyCode notReadyCode);
}
