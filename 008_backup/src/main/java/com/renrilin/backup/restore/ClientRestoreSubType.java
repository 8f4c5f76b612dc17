package com.renrilin.backup.restore;

/**
 * What a client restore is for: a plain restore, or moving an archive's files to a new device.
 */
public enum ClientRestoreSubType {
	STANDARD,
	DEVICE_MIGRATION
}
