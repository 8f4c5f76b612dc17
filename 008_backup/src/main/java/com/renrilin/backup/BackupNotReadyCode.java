package com.renrilin.backup;

/**
 * The reason a backup entity is not ready for backup. Travels in messages, and its name keys the
 * "BackupNotReadyCode.NAME" text shown to the user.
 */
public enum BackupNotReadyCode {
	NOT_AVAILABLE,
	DISABLED,
	PAUSED,
	BUSY,
	EXCEPTION,
	LICENSE_LIMIT_REACHED,
	CAPACITY_REDUCED,
	MANIFEST_NOT_INITIALIZED,
	MANIFEST_MAINTENANCE,
	MANIFEST_MIGRATION_NEEDED,
	MANIFEST_MOVED
}
