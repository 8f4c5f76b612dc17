/*
 * Permission key strings checked against the license; BackupSelector requires SOURCE_HOSTED to
 * back up to hosted targets and SOURCE_PEER for every other target.
 */
package com.renrilin.backup;

/**
 * Permissions for backup functionality.
 */
public interface IBackupPermission {
    public static final String ALL = "admin.backup";
    public static final String SOURCE_HOSTED = "admin.backup.source.hosted";
    public static final String HOSTED = "admin.backup.hosted";
    public static final String SOURCE_PEER = "admin.backup.source.peer";
    public static final String TARGET = "admin.backup.target";
    public static final String VERSIONING = "admin.backup.versioning";
    public static final String REALTIME = "admin.backup.realtime";
}
