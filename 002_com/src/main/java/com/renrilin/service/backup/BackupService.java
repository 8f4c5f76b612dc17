package com.renrilin.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.RestorePriority;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.UniversalStorageService;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The backup of this computer for the newer pieces, over the service's backup controller: one
 * backup set (the configured paths) to the computers it may back up to.
 */
public class BackupService {
    private static final Logger log = LoggerFactory.getLogger(BackupService.class, "BACKUP:: ");

    public static final String DEFAULT_BACKUP_SET = "default";
    static final String PRESERVATION_END_KEY = "migration_archivePreservation_endTime";

    private final CPService app;
    private final UniversalStorageService storage;

    @Inject
    public BackupService(CPService app, UniversalStorageService storage) {
        this.app = app;
        this.storage = storage;
    }

    /**
     * @return whether the backup layer is set up (the computer is authorized and has its keys)
     */
    public boolean isReady() {
        BackupController backup = app.getBackupController();
        return backup != null && backup.isSetUp();
    }

    /**
     * @return this computer
     */
    public Computer getSelf() {
        return app.getModel().getSocial().getMyComputer();
    }

    public BackupSets getConfig() {
        PathSet pathSet = app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue();
        Map<Long, BackupSets.Destination> destinations = new LinkedHashMap<>();
        for (Computer c : app.getModel().getSocial().getComputers()) {
            if (!c.isSelf() && c.isAvailableTarget()) {
                destinations.put(c.getGuid(), new BackupSets.Destination(c.getGuid(), c.getName()));
            }
        }
        Map<String, BackupSets.BackupSet> sets = new LinkedHashMap<>();
        sets.put(DEFAULT_BACKUP_SET, new BackupSets.BackupSet(DEFAULT_BACKUP_SET,
                pathSet != null ? pathSet : new PathSet(), destinations));
        return new BackupSets(sets);
    }

    /**
     * @return the key of this computer's own backup data, null before the keys are known
     */
    public byte[] getDataKey() {
        BackupController backup = app.getBackupController();
        if (backup == null || !app.getModel().getKeys().isBackupKeys()) {
            return null;
        }
        return backup.getDataKey(getSelf().getUserId(), null);
    }

    /**
     * Queue the restore; the queue runs its jobs in the order they came, whatever the priority.
     */
    public void addRestore(RestoreJob job, RestorePriority priority) {
        log.info("Adding restore {} (priority {})", job.getRestoreId(), priority);
        app.getBackupController().addRestore(job);
    }

    /**
     * Until this time (epoch ms) the archives of a migrated computer are kept; 0 ends it.
     */
    public void setMigrationArchivePreservationEndTimestamp(long endTimestamp) {
        if (endTimestamp > 0) {
            storage.setPropertyLong(PRESERVATION_END_KEY, endTimestamp);
        } else {
            storage.removeProperty(PRESERVATION_END_KEY);
        }
    }

    public Optional<Long> getMigrationArchivePreservationEndTimestamp() {
        return storage.getPropertyLong(PRESERVATION_END_KEY);
    }
}
