package com.renrilin.backup;

/**
 * The reason a backup run stopped. Its name keys the "BackupStopCode.NAME" history text.
 */
public enum BackupStopCode {
	NONE,
	NORMAL,
	CLOSED,
	DISCONNECT,
	DISABLED,
	PAUSED,
	BUSY,
	STALLED,
	NOT_USING,
	USING_ANOTHER,
	RESTORING,
	CLEAR_FILE_TODOS,
	VALIDATION_NEEDED,
	TARGET_NOT_READY,
	TARGET_OUT_OF_SPACE
}
