/*
 * Holds the latest BackupStats for one computer guid in one direction and exposes them value by
 * value. The getters that read the stats return a fixed default while no stats are set: 0 for
 * numbers, false for flags, null for objects and a fresh Duration for durations. setStats replaces
 * the stats and notifies listeners through Model.notifyUpdate. BackupStatsCollection creates one
 * model per guid and direction and feeds them.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;

import java.text.MessageFormat;

/**
 * Wrapper around some BackupStats.
 */
public class BackupStatsModel extends Model {

    /**
     * True when guid is the source id of the stats, false when it is the target id. It is fixed at
     * construction.
     */
    private final boolean source;

    private final long guid;

    /**
     * Null until setStats receives a value, and setStats(null) empties the model again. isEmpty
     * tests exactly this.
     */
    private BackupStats stats;

    public BackupStatsModel(long guid, boolean source) {
        this.guid = guid;
        this.source = source;
    }

    public long getGuid() {
        return guid;
    }

    public boolean isTarget() {
        return !source;
    }

    public boolean isSource() {
        return source;
    }

    public BackupStats getStats() {
        return stats;
    }

    /**
     * The asserts check that the stats belong to this guid in this direction, but only when
     * assertions are enabled; otherwise the stats are stored as given. Listeners are notified even
     * when stats is null.
     */
    public void setStats(BackupStats stats) {
        this.stats = stats;
        if (stats != null) {
            if (!source) {
                assert stats.getTargetId() == guid;
            } else {
                assert stats.getSourceId() == guid;
            }
        }
        notifyUpdate();
    }

    @Override
    public void notifyUpdate() {
        super.notifyUpdate();
    }

    public boolean isEmpty() {
        return (stats == null);
    }

    public double getEstimatedTimeRemainingToSend() {
        return (isEmpty()) ? 0 : stats.getEstimatedTimeRemaining();
    }

    public long getNumRemainingFilesToBackup() {
        return (isEmpty()) ? 0 : stats.getNumRemainingFilesToBackup();
    }

    public long getNumRemainingSourceBytes() {
        return (isEmpty()) ? 0 : stats.getNumRemainingSourceBytes();
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        return (isEmpty()) ? 0 : stats.getNumRemainingSourceBytesAdjustedWithTodo();
    }

    public double getSendRateInBytesPerSec() {
        return (isEmpty()) ? 0 : stats.getSendRateInBytesPerSec();
    }

    public double getReceiveRateInBytesPerSec() {
        return (isEmpty()) ? 0 : stats.getReceiveRateInBytesPerSec();
    }

    /**
     * Reads the session completed rate from the stats.
     */
    public double getCompletedRateInBytesPerSec() {
        return (isEmpty()) ? 0 : stats.getSessionCompletedRateInBytesPerSec();
    }

    /**
     * Returns a new default Duration on each empty call rather than null, so callers can use the
     * result without a null check.
     */
    public Duration getReadDuration() {
        return (isEmpty()) ? new Duration() : stats.getReadDuration();
    }

    public Duration getDeltaDuration() {
        return (isEmpty()) ? new Duration() : stats.getDeltaDuration();
    }

    public Duration getCompressDuration() {
        return (isEmpty()) ? new Duration() : stats.getCompressDuration();
    }

    public Duration getEncryptDuration() {
        return (isEmpty()) ? new Duration() : stats.getEncryptDuration();
    }

    public boolean isPaused() {
        return (isEmpty()) ? false : stats.isPaused();
    }

    public boolean isSelectedForBackup() {
        return (isEmpty()) ? false : stats.isSelectedForBackup();
    }

    /**
     * Null when empty, so callers must check before use.
     */
    public FileTodo getSendingFileTodo() {
        return (isEmpty()) ? null : stats.getSendingFileTodo();
    }

    public FileTodo getAnalyzingFileTodo() {
        return (isEmpty()) ? null : stats.getAnalyzingFileTodo();
    }

    /**
     * Proportion of the total work that has been completed.
     */
    public double getCompletionRatio() {
        return (isEmpty()) ? 0 : stats.getCompletionRatio();
    }

    public long getNumScheduledFiles() {
        return (isEmpty()) ? 0 : stats.getNumScheduledFiles();
    }

    public long getNumScheduledBytes() {
        return (isEmpty()) ? 0 : stats.getNumScheduledBytes();
    }

    public long getNextScheduledTime() {
        return (isEmpty()) ? 0 : stats.getNextScheduledTime();
    }

    public long getNextBackupTimestamp() {
        return (isEmpty()) ? 0 : stats.getNextBackupTimestamp();
    }

    public long getLastBackupTimestamp() {
        return (isEmpty()) ? 0 : stats.getLastBackupTimestamp();
    }

    public long getManifestSize() {
        return (isEmpty()) ? 0 : stats.getManifestSize();
    }

    public boolean isOutOfSpace() {
        return (isEmpty()) ? false : stats.isOutOfSpace();
    }

    public OutOfSpaceStats getOutOfSpace() {
        return (isEmpty()) ? null : stats.getOutOfSpace();
    }

    /**
     * Uses the running flag of the archive maintenance stats, and is false when either the stats
     * or the maintenance stats are missing.
     */
    public boolean isMaintaining() {

        if (!isEmpty()) {
            ArchiveMaintenanceStats s = stats.getArchiveMaintenanceStats();
            return (s != null) ? s.isRunning() : false;
        }

        return false;
    }

    /**
     * True only when the archive maintenance reduce state equals QUEUED.
     * getArchiveMaintenanceStats already returns null when the model is empty.
     */
    public boolean isQueueued() {

        ArchiveMaintenanceStats s = getArchiveMaintenanceStats();
        if (s != null) {
            return (s.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED) ? true : false;
        }

        return false;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return (isEmpty()) ? null : stats.getArchiveMaintenanceStats();
    }

    /**
     * Same test as isMaintaining, applied to the cache maintenance stats.
     */
    public boolean isMaintainingCache() {

        if (!isEmpty()) {
            ArchiveMaintenanceStats s = stats.getCacheMaintenanceStats();
            return (s != null) ? s.isRunning() : false;
        }

        return false;
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return (isEmpty()) ? null : stats.getCacheMaintenanceStats();
    }

    /**
     * Null both when the model is empty and when the stats carry no code, so toString leaves it
     * out in both cases.
     */
    public BackupNotReadyCode getBackupNotReadyCode() {
        return (isEmpty()) ? null : stats.getBackupNotReadyCode();
    }

    public boolean isValidating() {
        return (isEmpty()) ? false : stats.isValidating();
    }

    public BackupStats.SyncProgressStats getSyncProgressStats() {
        return (isEmpty()) ? null : stats.getSyncProgressStats();
    }

    /**
     * An empty model reads as not ready.
     */
    public boolean isBackupReady() {
        return (isEmpty()) ? false : stats.isBackupReady();
    }

    public long getRemoteManifestSize() {
        return (isEmpty()) ? 0 : stats.getRemoteManifestSize();
    }

    public long getNumBytesScanned() {
        return (isEmpty()) ? 0 : stats.getNumBytesScanned();
    }

    public int getNumFilesScanned() {
        return (isEmpty()) ? 0 : stats.getNumFilesScanned();

    }

    public boolean isScanning() {
        return (isEmpty()) ? false : stats.isScanning();
    }

    public boolean isBackingUp() {
        return (isEmpty()) ? false : stats.isBackingUp();
    }

    /**
     * Builds a debug string. For stats from 5 to 7 that are paused with 3 files left, it gives
     * "BackupStatsModel@<hash>[ (5 --> 7), paused, numRemainingFilesToBackup=3 ]". MessageFormat
     * formats the ids as numbers in the default locale, so large ids may show grouping separators.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        if (!isEmpty()) {
            buffer.append(MessageFormat.format("({0} --> {1})", stats.getSourceId(), stats.getTargetId()));
            if (isPaused()) {
                buffer.append(", paused");
            }
            if (isSelectedForBackup()) {
                buffer.append(", selectedForBackup");
            }
            if (isOutOfSpace()) {
                buffer.append(", outOfSpace");
            }
            if (getBackupNotReadyCode() != null) {
                buffer.append(", backupNotReadyCode=" + getBackupNotReadyCode());
            }
            buffer.append(", numRemainingFilesToBackup=").append(getNumRemainingFilesToBackup());
        } else if (source) {
            buffer.append(MessageFormat.format("({0} --> ?) , " + "EMPTY", guid));
        } else {
            buffer.append(MessageFormat.format("(? --> {0}), " + "EMPTY", guid));
        }
        buffer.append(" ]");
        return buffer.toString();
    }

}
