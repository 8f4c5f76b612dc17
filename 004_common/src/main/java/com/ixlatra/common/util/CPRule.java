package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Backup42 Business Rules. Logic surrounding business logic, e.g. BackupStatus.
 * 
 */
public abstract class CPRule {
    private final static Logger log = Logger.getLogger(CPRule.class.getName());

    public enum BackupStatus {
        SEVERE, WARNING, SAFE;
    };

    public enum CPCLicenseState {
        ACTIVE_SUBSCRIPTION, ACTIVE_FREE_TRIAL, EXPIRED_SUBSCRIPTION, EXPIRED_FREE_TRIAL;
    };

    /* Computer Name Max Length */
    public static final int COMPUTER_NAME_MAX_LENGTH = 30;
    /* Minimum and Max number of backup versions, defines range on slider */
    public static final int MIN_VERSIONS = 1;
    public static final int MAX_VERSIONS = 99;

    /**
     * Lowest transfer rate, 10KBps, that is considered valid.
     */
    private static final long MINIMUM_BYTES_PER_SEC_LOW = 10240L;

    public static final int PASSWORD_MAX_LENGTH = 128;

    /**
     * Determine if the rate should be used in calculating time remaining, etc. The
     * rate can be so low that it is likely the program is busy with other
     * tasks and/or has been paused.
     * 
     * @param current The most recent completion rate.
     * @return True if the rate is at least the 10KBps minimum.
     */
    public static boolean isRateValid(double current) {
        return current >= (double) MINIMUM_BYTES_PER_SEC_LOW;
    }

    /**
     * Checks whether a target {@link IComputer} disconnected because of a client
     * version mismatch.
     * 
     * @param dcode The {@link IComputer.DisconnectedCode}
     * @return True for NEW_VERSION or OLD_VERSION.
     */
    public static boolean isErrorDisconnectCode(IComputer.DisconnectedCode dcode) {
        if (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)
                || dcode.equals(IComputer.DisconnectedCode.OLD_VERSION)) {
            return true;
        }

        return false;
    }

    /**
     * Determine the backup status of a target computer.
     * 
     * @param computer Computer.
     * @param license License
     * @return The backup status.
     */
    public static BackupStatus getComputerBackupStatus(Computer computer,
            BackupStats stats, ILicense license, int warningInMinutes,
            int severeInMinutes, boolean isTargetScanning) {

        // These flags are all computed before the branch; each one handles a null computer or null
        // stats on its own.
        final boolean complete = isBackupComplete(stats, isTargetScanning, false);
        final boolean connected = (computer != null && computer.isConnected());
        final boolean target = isTarget(computer, license);
        final boolean selectedForbackup = (stats != null && stats.isSelectedForBackup());
        // -1 when there are no stats. The lastBackupTime >= 1 test below then excludes computers
        // that have never backed up.
        final long lastBackupTime = (stats != null ? stats
                .getLastBackupTimestamp() : -1);
        final int minutes = (int) ((Time.getNowInMillis() - lastBackupTime) / 60000L);

        // If there is a serious issue
        if (computer != null && stats != null && !isTargetScanning &&
                !connected && !selectedForbackup && target &&
                lastBackupTime >= 1 && // If there has been a backup
                !complete) // If its not complete
        {
            // A status other than SAFE is only possible for a disconnected, authorized target that
            // is not selected and not complete. The level depends on the minutes since the last
            // backup. For example, with warning at 60 and severe at 1440, a backup 90 minutes ago
            // gives WARNING.
            if (minutes < warningInMinutes) {
                return BackupStatus.SAFE;
            } else if (minutes < severeInMinutes) {
                return BackupStatus.WARNING;
            } else {
                return BackupStatus.SEVERE;
            }
        }
        return BackupStatus.SAFE;
    }

    /**
     * A particular computer can only be an actual target if its a peer/cpc
     * with the appropriate registration and the feature key allows it.
     * 
     * Common/UI.
     * 
     * @param computer Computer.
     * @param license License
     * @return Boolean if this computer is a target peer.
     */
    public static boolean isTarget(Computer computer, ILicense license) {
        if (computer != null && computer.isTarget() && license != null) {
            // Hosted (CPC) targets need the hosted permission and peer targets need the peer
            // permission. A null license is never a target.
            final String permission = (computer.isCpc() ? "admin.backup.source.hosted"
                    : "admin.backup.source.peer");
            return license.isAuthorized(permission);
        }
        return false;

    }

    /**
     * A particular computer can only be an available actual target if its a peer/cpc
     * with the appropriate registration and the feature key allows it.
     * 
     * Common/UI.
     * 
     * @param computer Computer.
     * @param license License
     * @return Boolean if this computer is an available target peer.
     */
    public static boolean isAvailableTarget(Computer computer, ILicense license) {
        if (computer != null && computer.isAvailableTarget() && license != null) {
            final String permission = (computer.isCpc() ? "admin.backup.source.hosted"
                    : "admin.backup.source.peer");
            return license.isAuthorized(permission);
        }
        return false;
    }

    /**
     * Has the backup started.
     * 
     * Common/UI.
     * 
     * @param stats Backup Stats
     * @return Boolean if backup has started
     */
    public static boolean hasBackupStarted(BackupStats stats) {
        if (stats == null) {
            return false;
        }
        // Counts as started once any file is backed up or the computer is selected for backup.
        final boolean result = (stats.getNumFilesBackedUp() > 0 || stats.isSelectedForBackup());
        return result;
    }

    /**
     * A backup is considered complete if all files in the manifest have been backed up. Optionally includes files
     * that are in the schedule queue.
     * 
     * Common/UI.
     * 
     * @param stats Backup Stats
     * @param isTargetScanning - indicates if target (local) is scanning. Backup is never complete while scanning.
     * @param includeScheduled - if you should include scheduled files (seperate queue of selected files)
     * @return boolean indicating if the backup is complete.
     */
    public static boolean isBackupComplete(BackupStats stats, boolean isTargetScanning, boolean includeScheduled) {
        if (stats == null || isTargetScanning)
            return false;
        int todoFiles = stats.getNumRemainingFilesToBackup();
        if (includeScheduled) {
            todoFiles += stats.getNumScheduledFiles();
        }
        final boolean backupStarted = hasBackupStarted(stats);
        // Requires a started backup, so zero remaining files before anything has run is not
        // complete.
        return todoFiles == 0 && backupStarted;
    }

    /**
     * Get the Expected Total Backup Size.
     * 
     * Common/UI.
     * 
     * @param scanStats Scan Stats
     * @param isTargetScanning True if target peer is scanning.
     * @return Total Ideal backup size.
     */
    public static long getBackupTotalSize(ScanStats scanStats, boolean isTargetScanning) {
        return scanStats != null && !isTargetScanning ? scanStats.getTotalSize() : 0L;
    }

    /**
     * Determine the raw completed backup size.
     * 
     * Common/UI.
     * 
     * @param scanStats Scan Stats
     * @param backupStats Backup Stats
     * @param isTargetScanning True if target peer is scanning.
     * @return Completed backup size in bytes.
     */
    public static long getBackupCompletedSize(ScanStats scanStats, BackupStats backupStats, boolean isTargetScanning) {
        long complete = 0L;
        final boolean backupStarted = hasBackupStarted(backupStats);
        if (scanStats != null && !isTargetScanning && backupStarted) {
            // Remaining bytes can exceed the scanned total, so the difference is clamped at 0.
            complete = scanStats.getTotalSize()
                    - backupStats.getNumRemainingSourceBytesAdjustedWithTodo();
            // Cap
            if (complete < 0L) {
                complete = 0L;
            }
        }
        return complete;
    }

    /**
     * Determine the completed file count.
     * 
     * Common/UI.
     * 
     * @param scanStats scan stats
     * @param backupStats backup stats
     * @param isTargetScanning is scanning.
     * @return completed backup file count.
     */
    public static long getBackupCompletedFiles(ScanStats scanStats, BackupStats backupStats, boolean isTargetScanning) {
        long complete = 0L;
        final boolean backupStarted = hasBackupStarted(backupStats);
        if (scanStats != null && !isTargetScanning && backupStarted) {
            complete = scanStats.getTotalFiles()
                    - backupStats.getNumRemainingFilesToBackup();
            // Cap
            if (complete < 0L) {
                complete = 0L;
            }
        }
        return complete;
    }

    /**
     * Get the Completed Backup Ratio
     * 
     * Common/UI.
     * 
     * @param scanStats scan stats
     * @param backupStats backup stats
     * @param isTargetScanning is scanning.
     * @return completed backup ratio
     */
    public static double getBackupCompletedRatio(ScanStats scanStats, BackupStats backupStats, boolean isTargetScanning) {
        if (isTargetScanning) {
            return 0.0d;
        }
        // A complete backup reports 1.0 even if the size figures disagree.
        if (isBackupComplete(backupStats, isTargetScanning, false)) {
            return 1.0d;
        }
        double total = getBackupTotalSize(scanStats, isTargetScanning);
        final double complete = getBackupCompletedSize(scanStats, backupStats, isTargetScanning);
        // Raising the total to the completed amount keeps the ratio at or below 1. A total of 0
        // gives 0.
        if (total < complete) {
            total = complete;
        }
        double ratio = total > 0 ? (complete / (total)) : 0.0d;
        // Keep a tiny non-zero ratio from showing as zero.
        if (ratio < 0.0001d && ratio > 0.0d) {
            ratio = 0.0001d;
        }
        return ratio;
    }

    /**
     * Get the State of the CPC License from a trial and subscribed license.
     * 
     * @param license The client's license
     * @return The CPC-specific license state
     */
    public static CPCLicenseState getCPCLicenseState(ILicense license) {
        if (license == null) {
            return CPCLicenseState.EXPIRED_FREE_TRIAL;
        }
        // These asserts only run with -ea; without it, a wrong type fails at the cast with
        // ClassCastException.
        assert (license instanceof CPLicense) : "All licenses should be a CPLicense.";
        final CPLicense topLicense = (CPLicense) license;

        // find all reference licenses
        ExpireLicense cpcLicense = null;
        final ILicense cpcLicenseRef = topLicense
                .getLicenseByReferenceId("B42_CPC");
        if (cpcLicenseRef != null) {
            assert (cpcLicenseRef instanceof ExpireLicense) : "CPC license must be an ExpireLicense.";
            cpcLicense = (ExpireLicense) cpcLicenseRef;
        }

        ExpireLicense freeTrialLicense = null;
        final ILicense trialLicenseRef = topLicense
                .getLicenseByReferenceId("B42_TRIAL");
        if (trialLicenseRef != null) {
            assert (trialLicenseRef instanceof ExpireLicense) : "Free trial license must be an ExpireLicense.";
            freeTrialLicense = (ExpireLicense) trialLicenseRef;
        }

        // check to see if these licenses are expired
        if (cpcLicense != null && !cpcLicense.isExpired()) {
            return CPCLicenseState.ACTIVE_SUBSCRIPTION;
        } else if (freeTrialLicense != null && !freeTrialLicense.isExpired()) {
            return CPCLicenseState.ACTIVE_FREE_TRIAL;
        } else if (cpcLicense != null && cpcLicense.isExpired()) {
            return CPCLicenseState.EXPIRED_SUBSCRIPTION;
        } else {
            return CPCLicenseState.EXPIRED_FREE_TRIAL;
        }
    }

    /**
     * Get the remaining number of files still needing to be backed up,
     * optionally including the scheduled files.
     * 
     * @param scanStats The last known scan stats.
     * @param backupStats The last known backup stats.
     * @param includeScheduled Whether or not to add scheduled portions.
     * @return The number of remaining files.
     */
    public static long getRemainingFilesToBackup(ScanStats scanStats,
            BackupStats backupStats, boolean includeScheduled) {
        if (scanStats == null) {
            return 0L;
        }
        // Without backup stats, let the scan dictate.
        long remaining = backupStats != null ? backupStats.getNumRemainingFilesToBackup()
                : scanStats.getTotalFiles();

        // If display would have more files than total, then cap to total.
        if (remaining > scanStats.getTotalFiles()) {
            remaining = scanStats.getTotalFiles();
        }
        if (includeScheduled && backupStats != null) {
            remaining += backupStats.getNumScheduledFiles();
        }
        return remaining;
    }

    /**
     * Look at the backup schedule and see if this time is within the window set by the user.
     * 
     * @param windowManager The backup run window.
     * @param scanTime The scan time in HH:mm.
     * @return True if the scan time is within the window, or the window always runs.
     */
    public static boolean isScanTimeWithinBackupSchedule(RunWindow windowManager, String scanTime) {
        // windowManager must not be null. A scanTime that cannot be parsed, such as anything other
        // than "22:30" style, is logged and gives false.
        if (windowManager.isAlwaysRun()) {
            return true;
        }

        try {
            final DailyEvent windowDailyEvent = new DailyEvent(windowManager.getStartTimeOfDay(),
                    windowManager.getEndTimeOfDay());
            final Date d = Time.parseDateFromString("HH:mm", scanTime);
            return windowDailyEvent.within(d);
        } catch (ParseException e) {
            log.log(Level.WARNING, e.toString(), e);
        }
        return false;
    }

    /**
     * Get the next backup time.
     * 
     * @param backupStats The last known backup stats.
     * @param license The license.
     * @return The next backup time in millis, or -1 if none.
     */
    public static long getNextBackup(BackupStats backupStats, ILicense license) {
        if (backupStats == null || license == null) {
            return -1L;
        }
        final long now = System.currentTimeMillis();

        final boolean realtime = license.isAuthorized("admin.backup.realtime");
        final long nextBackupTimestamp = backupStats.getNextBackupTimestamp();
        final int numTodos = backupStats.getNumRemainingFilesToBackup();
        // With realtime backup, a future timestamp only counts while files remain to back up.
        if (nextBackupTimestamp > now && (!realtime || numTodos > 0)) {
            return nextBackupTimestamp;
        } else {
            final long nextScheduledTime = backupStats.getNextScheduledTime();
            final int numScheduledTodos = backupStats.getNumScheduledFiles();
            // The scheduled time counts only if it is in the future and files are scheduled. The
            // later of the two times is returned.
            if (nextScheduledTime > now && numScheduledTodos > 0) {
                // return the later time
                return nextBackupTimestamp > nextScheduledTime ? nextBackupTimestamp : nextScheduledTime;
            }
        }

        return -1L;
    }

    /**
     * Is IT OK to run a compact maintenance task? This assumes that ALL logic
     * around the nature of the target has been determined prior to calling this
     * method.
     * 
     * @param backupStats The last stats we've received.
     * @return True if maintenance should be available.
     */
    public static boolean isCompactMaintenanceAvailable(BackupStats backupStats) {
        if (backupStats == null) {
            return false;
        }
        // Don't show a full compact when nothing has been backed up.
        final boolean lastBackupExists = backupStats.getLastBackupTimestamp() > 0L;
        if (!lastBackupExists) {
            return false;
        }

        // A backup target uses the remote manifest size, and it is also the only case where cache
        // maintenance is checked.
        final long manifestSize = backupStats.isBackupTarget() ? backupStats
                .getRemoteManifestSize() : backupStats.getManifestSize();
        final boolean sizeExists = manifestSize > 0L;
        if (!sizeExists) {
            return false;
        }

        final ArchiveMaintenanceStats mstats = backupStats
                .getArchiveMaintenanceStats();
        // No maintenance stats means nothing is running, so compaction is allowed.
        if (mstats == null) {
            return true;
        }
        if (mstats.isRunning()) {
            return false;
        }
        // Determine if there is a cache maintenance task to block With full compact.
        if (backupStats.isBackupTarget()) {
            final ArchiveMaintenanceStats cstats = backupStats
                    .getCacheMaintenanceStats();
            if (cstats != null && cstats.isRunning()) {
                return false;
            }
        }
        // Not available while a reduce is in progress.
        final BackupArchiveProperties.ReduceState rstats = mstats.getReduceState();
        // Any reduce state other than OFF, including one that is still pending, blocks compaction.
        // A null state does not.
        if (rstats != null && !BackupArchiveProperties.ReduceState.OFF.equals(rstats)) {
            return false;
        }
        return true;
    }
}
