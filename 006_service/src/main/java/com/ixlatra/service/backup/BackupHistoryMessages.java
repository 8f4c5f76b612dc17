/*
 * Turns backup, restore, scan, path-selection, corruption, out-of-space, not-ready and
 * archive-maintenance events into localized history entries. Each entry is looked up by a key
 * built from the class name, filled with counts, byte sizes, transfer rates, durations and
 * computer names, and written to HistoryLogger. When the entity is a BackupTarget, the private
 * backup and restore helpers also copy the same text to a per-target files log. Backup and restore
 * start and stop messages are skipped for a BackupSource whose identity is the same as the local
 * one. The only state is the controller reference, which supplies the file retry delay and the app
 * used to resolve computer names from remote ids.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.Byte;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class BackupHistoryMessages {
    private static final Logger log = Logger.getLogger(BackupHistoryMessages.class.getName());
    /**
     * Key prefix ending in a dot, so "scanStarted" is looked up as
     * "BackupHistoryMessages.scanStarted".
     */
    private static final String NAME = BackupHistoryMessages.class.getSimpleName() + ".";

    private final BackupController bc;

    public BackupHistoryMessages(BackupController bc) {
        this.bc = bc;
    }

    void scanStarted() {
        HistoryLogger.info(NAME + "scanStarted");
    }

    /**
     * A completed scan logs its duration, file count and total size; a scan that did not complete
     * logs only a stopped line, and its stats are not read.
     */
    void scanStopped(boolean completed, final ScanStats stats) {
        if (completed) {
            String duration = CPText.getElapsedTimeString(stats.getScanDurationInMs());
            String files = HistoryLogger.getPluralString("file", stats.getTotalFiles());
            String bytes = Byte.formatSmartly(stats.getTotalSize());
            HistoryLogger.info(NAME + "scanStopped.complete", duration, files, bytes);
        } else {
            HistoryLogger.info(NAME + "scanStopped.stopped");
        }
    }

    /**
     * Resolves the key with its params once and reuses that text for both sinks: the target's
     * files log only for a BackupTarget, then the history always. The history copy is prefixed
     * with "!", as all text already built in this class is, unlike the bare keys passed elsewhere.
     */
    private void logBackupInfo(final BackupEntity backupEntity, final String name, final Object... params) {
        final String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupTarget) {
            BackupFilesLogger.info(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.info("!" + msg);
    }

    /**
     * Same as logBackupInfo but at warning level on both sinks.
     */
    private void logBackupWarning(final BackupEntity backupEntity, final String name, final Object... params) {
        final String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupTarget) {
            BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.warning("!" + msg);
    }

    /**
     * Restore counterpart of logBackupInfo, writing the target copy to RestoreFilesLogger instead
     * of BackupFilesLogger.
     */
    private void logRestoreInfo(final BackupEntity backupEntity, final String name, final Object... params) {
        final String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupTarget) {
            RestoreFilesLogger.info(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.info("!" + msg);
    }

    /**
     * Warning-level restore counterpart, also written to RestoreFilesLogger for targets.
     */
    private void logRestoreWarning(final BackupEntity backupEntity, final String name, final Object... params) {
        final String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupTarget) {
            RestoreFilesLogger.warning(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.warning("!" + msg);
    }

    void backupStarted(final BackupEntity backupEntity) {
        if (backupEntity instanceof BackupSource && backupEntity.isSameIdentity()) {
            log.fine("Skip backup started history message for DIRECT BackupSource.");
            return; // don't need entries that say my backup to myself started
        }
        // With backup set to true, a target gets the "to" word and a source gets "from".
        logBackupInfo(backupEntity, NAME + "backupStarted", direction(backupEntity, true), getComputerName(backupEntity));
    }

    /**
     * @param backupEntity
     * @param completed
     *            - completed if TRUE, else stopped
     */
    void backupStopped(final BackupEntity backupEntity, final boolean completed, final BackupStopCode stopReasonCode, Collection<File> retries) {
        if (backupEntity instanceof BackupSource && backupEntity.isSameIdentity()) {
            log.fine("Skip backup stopped history message for DIRECT BackupSource.");
            return; // don't need entries that say my backup to myself stopped
        }
        final BackupStats stats = backupEntity.getStats();
        final int numCompleted = stats.getSessionFilesCompleted();
        String result, files, rate, speedBoost, computer;
        // A null retry list is replaced by an empty one so the isEmpty checks and the size below
        // need no null checks.
        if (retries == null) {
            retries = new ArrayList<File>(0);
        }
        // A completed run that moved no files and has nothing to retry gets one "empty" line
        // instead of the result, rate and computer summary.
        if (completed && numCompleted == 0 && retries.isEmpty()) {
            logBackupInfo(backupEntity, NAME + "backupStopped.empty");
        } else {
            result = completed ? HistoryLogger.getString("completed") : HistoryLogger.getString("stopped");
            files = HistoryLogger.getPluralString("file", numCompleted);
            rate = "";
            speedBoost = "";
            double actualRate = 0.0;
            double completedRate = 0.0;
            // A target reports its send rate plus the session completed rate. A source reports
            // only its receive rate, so completedRate stays 0 and a speed boost is never shown for
            // a source.
            if (backupEntity instanceof BackupTarget) {
                actualRate = stats.getSendRateInBytesPerSec();
                completedRate = stats.getSessionCompletedRateInBytesPerSec();
            } else {
                actualRate = stats.getReceiveRateInBytesPerSec();
            }
            // A zero rate leaves the rate text as an empty string, so the message placeholder
            // receives blank text rather than "0 KB".
            if (actualRate > 0) {
                rate = HistoryLogger.getString("rate", Byte.formatInKB(actualRate));
            }

            // The boost is shown only when the completed rate beats the actual rate, e.g. actual
            // 500 KB/s and completed 800 KB/s shows 800; completed 400 KB/s shows nothing.
            if (completedRate > 0 && completedRate > actualRate) {
                speedBoost = HistoryLogger.getString("speedBoost", Byte.formatInKB(completedRate));
            }

            computer = getComputerName(backupEntity);
            if (backupEntity instanceof BackupTarget) {
                logBackupInfo(backupEntity, NAME + "backupStopped.target", result, computer, files, rate, speedBoost);
            } else {
                logBackupInfo(backupEntity, NAME + "backupStopped.source", result, computer, files, rate, speedBoost);
            }
        }

        // The stop reason is added for any run that did not complete with a real code, including
        // the empty case above.
        if (!completed && stopReasonCode != BackupStopCode.NONE) {
            logBackupInfo(backupEntity, NAME + "backupStopped.reason", getStopMessage(stopReasonCode));
        }

        // The summary counts every retried file and uses the controller's retry delay. The
        // per-file lines go only to the target's files log, never to the history.
        if (!retries.isEmpty()) {
            String retryDelay = CPText.getElapsedTimeString(bc.getFileRetryDelay());
            files = HistoryLogger.getPluralString("file", retries.size());
            logBackupInfo(backupEntity, NAME + "backupStopped.retry.summary", files, retryDelay);
            if (backupEntity instanceof BackupTarget) {
                for (File file : retries) {
                    String msg = HistoryLogger.getString(NAME + "backupStopped.retry.file", file);
                    BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
                }
            }
        }
    }

    private String getStopMessage(final BackupStopCode stopReasonCode) {
        // Looks up a translation keyed "BackupStopCode.<code>" and falls back to the code's own
        // text when the lookup gives no value.
        String value = HistoryLogger.getString(BackupStopCode.class.getSimpleName() + "." + stopReasonCode.toString());
        if (!LangUtils.hasValue(value)) {
            value = stopReasonCode.toString(); // just use string value if we don't have translation
        }
        return value;
    }

    void restoreStarted(final BackupEntity backupEntity, final RestoreJob restoreJob) {
        if (backupEntity instanceof BackupSource && backupEntity.isSameIdentity()) {
            log.fine("Skip restore started history message for DIRECT BackupSource.");
            return; // don't need entries that say my restored from myself
        }
        // The planned file and byte totals come from the job, so they describe what was requested,
        // not what was restored.
        final int numFiles = restoreJob.getNumFilesToRestore();
        final long numBytes = restoreJob.getNumBytesToRestore();
        final String files = HistoryLogger.getPluralString("file", numFiles);
        final String bytes = Byte.formatSmartly(numBytes);
        logRestoreInfo(backupEntity, NAME + "restoreStarted", direction(backupEntity, false), getComputerName(backupEntity), files, bytes);

        // Only a target logs the destination: its explicit restore path, or the localized
        // "original location" text when no path is set.
        if (backupEntity instanceof BackupTarget) {
            if (LangUtils.hasValue(restoreJob.getRestorePath())) {
                logRestoreInfo(backupEntity, NAME + "restoreDestination", restoreJob.getRestorePath());
            } else {
                final String value = HistoryLogger.getString(NAME + "restoreDestination.originalLocation");
                logRestoreInfo(backupEntity, NAME + "restoreDestination", value);
            }
        }
    }

    /**
     * @param stats
     * @param completed
     *            - completed if TRUE, else stopped
     */
    void restoreStopped(final BackupEntity backupEntity, final RestoreStats stats, final boolean completed, final long resumeTime)
    {
        if (backupEntity instanceof BackupSource && backupEntity.isSameIdentity()) {
            log.fine("Skip restore stopped history message for DIRECT BackupSource.");
            return; // don't need entries that say my restored from myself stopped
        }

        final int numCompleted = stats.getNumFilesRestored();

        final String result = completed ? HistoryLogger.getString("completed") : HistoryLogger.getString("stopped");
        final String files = HistoryLogger.getPluralString("file", numCompleted);
        // Rates are reversed compared with backup, because during a restore the target receives
        // data and the source sends it.
        final double rate = backupEntity instanceof BackupTarget ? stats.getReceiveRateInBytesPerSec() : stats.getSendRateInBytesPerSec();
        final String rateString = Byte.formatInKB(rate);
        final String computer = getComputerName(backupEntity);

        if (backupEntity instanceof BackupTarget) {
            logRestoreInfo(backupEntity, NAME + "restoreStopped.target", result, computer, files, rateString);
            // A resume note is added only for a stopped restore whose resume time is set (above
            // 0), is not the Long.MAX_VALUE marker, and is still in the future. For example, a
            // resume time 300000 ms ahead is shown as a five-minute duration.
            if (!completed && resumeTime > 0 && resumeTime != Long.MAX_VALUE) {
                // we'll be resuming the restore at some point
                long diff = resumeTime - System.currentTimeMillis();
                if (diff > 0) {
                    String restoreRetryDuration = CPText.getElapsedTimeString(diff);
                    HistoryLogger.info(NAME + "restoreStopped.retry", new Object[] { restoreRetryDuration });
                }
            }
        } else {
            // A source's stop line goes to the history only, not through logRestoreInfo, so no
            // files log receives it.
            HistoryLogger.info(NAME + "restoreStopped.source", result, computer, files, rateString);
        }

        // Summarize restore failures
        if (backupEntity instanceof BackupTarget) {
            // The raw collection is cast element by element to RestoreResult. Its size drives the
            // failed-file count, and a result that matches none of the checks below is counted but
            // gets no detail line.
            Collection problems = stats.getProblemResults();
            if (problems != null && problems.size() > 0) {
                logRestoreWarning(backupEntity, NAME + "restoreStopped.failed", HistoryLogger.getPluralString("file", problems.size()));
                Iterator iter = problems.iterator();
                while (iter.hasNext()) {
                    RestoreResult res = (RestoreResult) iter.next();
                    // The checks run in order and the first match wins. A replace failure logs two
                    // lines, one with the intended output path and one with the path actually
                    // written.
                    if (res.isProblemChecksumFailed()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.checksum", res.getOutputPath());
                    } else if (res.isProblemUnableToReplaceOriginal()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace", res.getOutputPath());
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace.to", res.getActualOutputPath());
                    } else if (res.isProblemUnknown()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.unknown", res.getOutputPath());
                    } else if (res.isSkippingUnsupportedFile()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.skippingUnsupported", res.getOutputPath());
                    }
                }
            }

        }
    }

    /**
     * Splits all paths by their selected flag. Selected paths are listed under a header with "+",
     * and unselected ones with "-" only when at least one path is selected. With nothing selected,
     * only a warning is logged and the exclusions are not listed.
     */
    void updateBackupPaths(final PathSet backupPaths) {
        final List<String> addList = new ArrayList<String>();
        final List<String> removeList = new ArrayList<String>();

        for (final Object element : backupPaths.getAllPaths()) {
            final Path path = (Path) element;
            if (path.isSelected()) {
                addList.add(path.getSafePath());
            } else {
                removeList.add(path.getSafePath());
            }
        }

        if (!addList.isEmpty()) {
            HistoryLogger.info(NAME + "updateBackupPaths");
            for (final String filename : addList) {
                HistoryLogger.info("! + " + filename);
            }

            if (!removeList.isEmpty()) {
                HistoryLogger.info(NAME + "updateBackupPaths.exclude");
                for (final String filename : removeList) {
                    HistoryLogger.info("! - " + filename);
                }
            }

        } else {
            HistoryLogger.warning(NAME + "updateBackupPaths.none");
        }
    }

    /**
     * Counts are converted to plain strings. The target message also receives the long date of the
     * timestamp, while the source message gets only the computer name and the two counts.
     */
    void corruptionDetected(final BackupEntity backupEntity, final long timestamp, final int numFilesRemoved, final long numBadBlocks) {
        String computerName = getComputerName(backupEntity);
        String timeString = CPFormatter.getLongDateString(timestamp);
        String numFilesString = String.valueOf(numFilesRemoved);
        String numBadBlocksString = String.valueOf(numBadBlocks);
        if (backupEntity instanceof BackupTarget) {
            Object[] args = new Object[] { computerName, numFilesString, numBadBlocksString, timeString };
            HistoryLogger.warning(NAME + "corruptionDetected.target", args);
        } else {
            Object[] args = new Object[] { computerName, numFilesString, numBadBlocksString };
            HistoryLogger.warning(NAME + "corruptionDetected.source", args);
        }
    }

    private String getComputerName(final BackupEntity backupEntity) {
        final Computer computer = getComputer(backupEntity);
        // Falls back to the remote id as text, e.g. 42 becomes "42", when the computer is unknown
        // or has no name.
        return (computer == null || computer.getName() == null) ? ("" + backupEntity.getRemoteId()) : computer.getName();
    }

    private Computer getComputer(final BackupEntity backupEntity) {
        final long uid = backupEntity.getRemoteId();
        return bc.getApp().getComputer(uid);
    }

    private String direction(final BackupEntity backupEntity, final boolean backup) {
        final String to = HistoryLogger.getString("direction.to");
        final String from = HistoryLogger.getString("direction.from");

        // Target backup gives "to", target restore gives "from", source backup gives "from", and
        // source restore gives "to".
        return (backupEntity instanceof BackupTarget) ? (backup ? to : from) : (backup ? from : to);
    }

    void outOfSpace(final BackupEntity entity, final OutOfSpaceStats oos) {
        String computer = getComputerName(entity);
        // The reason text comes from the out-of-space stats, and the message key is chosen by
        // whether the entity is a target or a source.
        String reasonText = OutOfSpaceReason.getReasonText(oos);
        if (entity instanceof BackupTarget) {
            HistoryLogger.warning(NAME + "outOfSpace.target", computer, reasonText);
        } else {
            HistoryLogger.warning(NAME + "outOfSpace.source", computer, reasonText);
        }
    }

    /**
     * Logged at info level, with the reason resolved the same way as stop codes.
     */
    void backupNotReady(final BackupEntity entity, BackupNotReadyCode code) {
        String computerName = getComputerName(entity);
        String reason = getNotReadyMessage(code);
        if (entity instanceof BackupTarget) {
            HistoryLogger.info(NAME + "notReady.target", computerName, reason);
        } else {
            HistoryLogger.info(NAME + "notReady.source", computerName, reason);
        }
    }

    /**
     * Looks up "BackupNotReadyCode.<code>" with optional format args, falling back to the code's
     * text. The only caller here passes no args.
     */
    private String getNotReadyMessage(final BackupNotReadyCode code, final Object... objects) {
        String value = HistoryLogger.getString(BackupNotReadyCode.class.getSimpleName() + "." + code.toString(), objects);
        if (!LangUtils.hasValue(value)) {
            value = code.toString(); // just use string value if we don't have translation
        }
        return value;
    }

    /**
     * Acts only on a reduce-state change with non-null stats and state. A change into
     * STEP_1_PRUNE_FILES while running logs "started" for non-target entities only. A change to
     * OFF after a completed, no-longer-running reduction logs "completed" for both kinds of
     * entity. Any other change logs nothing.
     */
    void maintainArchive(final BackupEntity entity, final ArchiveMaintenanceStats stats) {
        if (stats != null && stats.getReduceState() != null) {
            if (stats.isReduceStateChanged()) {
                BackupArchiveProperties.ReduceState reduceState = stats.getReduceState();
                if (stats.isRunning() && reduceState == BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES) {
                    // only log for sources
                    if (!(entity instanceof BackupTarget)) {
                        String name = getComputerName(entity);
                        HistoryLogger.info(NAME + "maintenanceStarted", name);
                    }
                } else if (!stats.isRunning() && stats.isReductionCompleted() && reduceState == BackupArchiveProperties.ReduceState.OFF) {
                    // logs for both source and target
                    String name = getComputerName(entity);
                    HistoryLogger.info(NAME + "maintenanceCompleted", name);
                }
            }
        }
    }
}
