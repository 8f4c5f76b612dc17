/*
 * Holds the settings used to create a ManifestManager: the manager class, manifest location, soft
 * delete options, block archive data file size, and a BackupId built from the source and target
 * ids. The manager class, ids, target flag, soft delete flag and file size are fixed at
 * construction. The two paths can only be replaced together through updatePaths, and the
 * usingForBackup flag is set separately after construction.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;

public class ManifestConfiguration {

    private final Class<? extends ManifestManager> manifestManagerClass;
    private String manifestPath;
    private final BackupId backupId;
    private final boolean isBackupTarget;
    private final boolean softDelete;
    private String softDeletePath;
    /**
     * Starts false and changes only through setUsingForBackup.
     */
    private boolean usingForBackup;
    private final long blockArchiveDataFileSize;

    public ManifestConfiguration(Class<? extends ManifestManager> manifestManagerClass, String manifestPath,
        long sourceId, long targetId, boolean isBackupTarget, boolean softDelete, String softDeletePath,
        long blockArchiveDataFileSize) {
        this.manifestManagerClass = manifestManagerClass;
        this.manifestPath = manifestPath;
        this.backupId = new BackupId(sourceId, targetId);
        this.isBackupTarget = isBackupTarget;
        this.softDelete = softDelete;
        this.softDeletePath = softDeletePath;
        // A null soft delete path becomes ".", so getSoftDeletePath returns a non-null value until
        // updatePaths replaces it.
        if (this.softDeletePath == null)
            this.softDeletePath = ".";
        this.blockArchiveDataFileSize = blockArchiveDataFileSize;
    }

    public Class<? extends ManifestManager> getManifestManagerClass() {
        return manifestManagerClass;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public BackupId getBackupId() {
        return backupId;
    }

    /**
     * The ids are not kept in their own fields; both getters read them back from backupId.
     */
    public long getSourceId() {
        return backupId.getSourceGuid();
    }

    public long getTargetId() {
        return backupId.getTargetGuid();
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    public String getSoftDeletePath() {
        return softDeletePath;
    }

    /**
     * Both paths are stored exactly as given, so the constructor's "." default for a null soft
     * delete path is not reapplied here.
     */
    public void updatePaths(String manifestPath, String softDeletePath) {
        this.manifestPath = manifestPath;
        this.softDeletePath = softDeletePath;
    }

    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    public void setUsingForBackup(boolean usingForBackup) {
        this.usingForBackup = usingForBackup;
    }

    public long getBlockArchiveDataFileSize() {
        return blockArchiveDataFileSize;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ManifestConfiguration[");
        b.append(backupId);
        b.append(", manifestManagerClass = ").append(manifestManagerClass);
        b.append(", manifestPath = ").append(manifestPath);
        b.append(", isBackupTarget = ").append(isBackupTarget);
        b.append(", softDelete = ").append(softDelete);
        b.append(", softDeletePath = ").append(softDeletePath);
        b.append(", usingForBackup = ").append(usingForBackup);
        b.append(", blockArchiveDataFileSize = ").append(blockArchiveDataFileSize);
        b.append("]");
        return b.toString();
    }
}
