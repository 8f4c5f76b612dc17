/*
 * Holds the most recent file-scan statistics for views, which reach this model through
 * getInstance. Backup progress figures are computed by CPRule from these scan stats together with
 * the backup stats passed in by the caller. Getters return 0 or null while no stats have been set.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.backup.path.ScanStats;

public class ScanStatsModel extends Model {

    private ScanStats scanStats;

    /**
     * Set by the constructor, so getInstance returns the most recently created instance.
     */
    private static ScanStatsModel self;

    public ScanStatsModel() {
        self = this;
    }

    public static ScanStatsModel getInstance() {
        assert self != null : "Unable to get ScanStatsModel, instance not created yet.";
        return self;
    }

    public void setScanStats(ScanStats stats) {
        // Stores the stats without notifying observers, so a caller that wants views refreshed
        // must call notifyUpdate itself.
        this.scanStats = stats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    public boolean isEmpty() {
        return scanStats == null;
    }

    public boolean isScanning() {
        // A scan counts as running only while the stats report a current scan path.
        return (getScanStats() != null) && (getScanStats().getCurScanPath() != null);
    }

    public long getTotalSize() {
        final ScanStats ss = getScanStats();
        return (ss != null) ? ss.getTotalSize() : 0;
    }

    public long getCompletedSize(BackupStatsModel backupStats) {
        final ScanStats ss = getScanStats();
        // The scanning flag goes to CPRule along with both sets of stats, and the scan stats may
        // be null here.
        return CPRule.getBackupCompletedSize(ss, backupStats.getStats(), isScanning());
    }

    public long getCompletedFiles(BackupStatsModel backupStats) {
        final ScanStats ss = getScanStats();
        return CPRule.getBackupCompletedFiles(ss, backupStats.getStats(), isScanning());
    }

    public double getCompletedRatio(BackupStatsModel backupStats) {
        return CPRule.getBackupCompletedRatio(getScanStats(), backupStats.getStats(), isScanning());
    }

    public long getRemainingFilesToBackup(BackupStatsModel backupStats, boolean includeScheduled) {
        final ScanStats ss = getScanStats();
        long remaining = CPRule.getRemainingFilesToBackup(ss, backupStats.getStats(), includeScheduled);

        return remaining;
    }

    public int getTotalFiles() {
        return scanStats != null ? scanStats.getTotalFiles() : 0;
    }

    public long getLastCompletedScanDate() {
        return scanStats != null ? scanStats.getLastCompletedScanDate() : 0;
    }

    public ScanPath getCurScanPath() {
        return scanStats != null ? scanStats.getCurScanPath() : null;
    }

    public ScanPath getScanPath(String safePath) {
        return scanStats != null ? scanStats.getScanPath(safePath) : null;
    }

}
