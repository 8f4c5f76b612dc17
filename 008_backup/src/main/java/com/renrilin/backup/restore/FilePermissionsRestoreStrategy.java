package com.renrilin.backup.restore;

/**
 * Whose ownership restored files get: the CURRENT (restoring) user's, or the ORIGINAL owner's kept
 * in the file's metadata.
 */
public enum FilePermissionsRestoreStrategy {
	CURRENT,
	ORIGINAL
}
