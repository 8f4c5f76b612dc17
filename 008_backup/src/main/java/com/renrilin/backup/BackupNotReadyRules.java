package com.renrilin.backup;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Determines whether a BackupSource is ready for backup.
 */
public class BackupNotReadyRules {

    private static final Logger log = Logger.getLogger(BackupNotReadyRules.class.getName());

    /**
     * Returns the reason the BackupSource is not ready for backup, or null if it is ready.
     * <p>
     * Note that this may initialize the source's manifest as a side-effect.
     */
    public static final BackupNotReadyCode getBackupNotReadyCode(BackupSource source) {
        BackupNotReadyCode notReadyCode = null;

        if (source.isUsingForBackup() && !source.getManifestMgr().isInitialized()) {
            // a manifest that needs to be migrated is reported as not ready
            boolean migrationNeeded = isManifestMigrationNeeded(source);
            if (migrationNeeded) {
                log.info(source.msg("backupReady(): MANIFEST_MIGRATION_NEEDED"));
                notReadyCode = BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED;
            }
        }

        // only run the manifest initialize/validate if the source is used for backup
        if (notReadyCode == null && source.isUsingForBackup()) {
            if (source.getBackupManager().isLockedDown()) {
                // device is locked down
                log.info(source.msg("backupReady(): Server is locked down - LICENSE_LIMIT_REACHED"));
                notReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;
            } else if (source.getBackupManager().isBlocked(source.getSourceId())) {
                notReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;
            } else if (!source.getManifestMgr().initialize()) {
                // unable to get manifest
                notReadyCode = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
            } else if (isMaintenanceRequired(source)) {
                notReadyCode = BackupNotReadyCode.MANIFEST_MAINTENANCE;
            }
        }

        if (notReadyCode == null) {
            if (source.getBackupManager().isBeingMoved(source)) {
                notReadyCode = BackupNotReadyCode.MANIFEST_MOVED;
            } else if (source.getStats().isPaused()) {
                notReadyCode = BackupNotReadyCode.PAUSED;
            } else {
                BackupNotReadyCode disabledCode = source.getBackupManager().getBackupDisabledCode();
                if (disabledCode != null) {
                    notReadyCode = disabledCode;
                }
            }
        }

        return notReadyCode;
    }

    /**
     * An IOException counts as no migration needed, so a properties read failure does not block
     * backup.
     */
    private static boolean isManifestMigrationNeeded(BackupSource source) {
        boolean migrationNeeded = false;
        try {
            BackupArchiveProperties props = source.getManifestMgr().getProperties();
            if (props.isMigrationNeeded()) {
                migrationNeeded = true;
            }
        } catch (IOException ioe) {
            // assume no for now
        }
        return migrationNeeded;
    }

    /**
     * An IOException counts as no maintenance required.
     */
    private static boolean isMaintenanceRequired(BackupSource source) {
        boolean maintRequired = false;

        try {
            BackupServerProperties props = source.getManifestMgr().getServerProperties();
            if (props.isMaintenanceRequired()) {
                maintRequired = true;
            }
        } catch (IOException ioe) {
            // assume no maintenance required
        }
        return maintRequired;
    }
}
