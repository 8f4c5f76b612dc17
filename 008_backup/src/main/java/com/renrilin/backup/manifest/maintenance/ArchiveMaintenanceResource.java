/*
 * Adapts a BackupEntity to the maintenance job's resource interface, forwarding each call to the
 * entity or its backup manager. Most methods branch on isBackupTarget(). A target reads and writes
 * cache maintenance stats, reports unlimited free space, accepts files for retry and can be
 * flagged for validation. A source reports its estimated free space and has its backup readiness
 * changed under the MANIFEST_MAINTENANCE code.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;

public class ArchiveMaintenanceResource implements ArchiveMaintenanceJob.IArchiveMaintenceResource {

    private final BackupEntity backupEntity;

    public ArchiveMaintenanceResource(final BackupEntity backupEntity) {
        this.backupEntity = backupEntity;
    }

    @Override
    public void corruptionDetected(final long timestamp, final int numFilesRemoved, final long numBadBlocks) {
        backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, timestamp, numFilesRemoved, numBadBlocks));
    }

    @Override
    public ManifestManager getManifestManager() {
        return backupEntity.getManifestMgr();
    }

    @Override
    public byte[] getPrivateKey() {
        // The key is fetched from the entity's backup manager on every call.
        return backupEntity.getBackupManager().getPrivateKey(backupEntity);
    }

    @Override
    public boolean isBackupTarget() {
        return backupEntity.isBackupTarget();
    }

    @Override
    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        if (backupEntity.isBackupTarget()) {
            return ((BackupTarget) backupEntity).getCacheMaintenanceStats();
        }
        return backupEntity.getArchiveMaintenanceStats();
    }

    @Override
    public void setArchiveMaintenanceStats(final ArchiveMaintenanceStats stats) {
        if (backupEntity.isBackupTarget()) {
            // A target's stats are marked as cache stats before being stored in its cache slot.
            stats.setCache(true);
            ((BackupTarget) backupEntity).setCacheMaintenanceStats(stats);
        } else {
            backupEntity.setArchiveMaintenanceStats(stats);
        }
    }

    @Override
    public void validationNeeded() {
        TargetBackupManager mgr = backupEntity.getBackupManager();
        // Validation is flagged only when the entity is a target and its manager is a
        // BackupManager, which is then woken; otherwise nothing happens.
        if (backupEntity.isBackupTarget() && mgr instanceof BackupManager) {
            ((BackupTarget) backupEntity).setValidationNeeded(true);
            ((BackupManager) mgr).wakeup();
        }
    }

    @Override
    public long getEstimatedFreeSpace() {
        if (backupEntity.isBackupTarget()) {
            // A target sets no space limit here, so callers comparing against free space never
            // find it short.
            return Long.MAX_VALUE;
        }
        return ((BackupSource) backupEntity).getEstimatedFreeSpace();
    }

    @Override
    public boolean setOutOfSpace(final OutOfSpaceStats stats) {
        return backupEntity.setOutOfSpace(stats);
    }

    @Override
    public void addForRetry(final SecureBackupFile secureBackupFile) {
        // Only a target queues the file for retry; for a source the call does nothing.
        if (backupEntity.isBackupTarget()) {
            ((BackupTarget) backupEntity).addForRetry(secureBackupFile);
        }
    }

    @Override
    public void backupReady() {
        // A target is left alone; a source is marked ready under the MANIFEST_MAINTENANCE code,
        // the same code backupNotReady uses.
        if (!backupEntity.isBackupTarget()) {
            final BackupSource source = (BackupSource) backupEntity;
            source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        }
    }

    @Override
    public void backupNotReady() {
        if (!backupEntity.isBackupTarget()) {
            final BackupSource source = (BackupSource) backupEntity;
            source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ArchiveMaintenanceResource[");
        buffer.append(backupEntity);
        buffer.append("]");
        return buffer.toString();
    }

}
