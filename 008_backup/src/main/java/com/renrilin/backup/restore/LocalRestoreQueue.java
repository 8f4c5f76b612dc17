package com.renrilin.backup.restore;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.Counter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalRestoreQueue extends RestoreQueue {

    private static final Logger log = Logger.getLogger(LocalRestoreQueue.class.getName());
    /**
     * 10 * 1 * 1000 = 10,000 ms, so rates are refreshed at most once per ten seconds.
     */
    private static final long RATE_INTERVAL = 10 * 1 * 1000;

    /**
     * Both ciphers are built from the same private key; only cipher128 is used inside this class.
     */
    private final Blowfish448 cipher448;
    private final Blowfish128 cipher128;

    /**
     * Stays null until restoreStarted gets a non-null job. The stop, track and per-file methods
     * use it without a check, so they rely on restoreStarted having run first.
     */
    private RestoreStats localRestoreStats;
    private final Counter ioCounter = new Counter(5000, 30);
    /**
     * Starts at "now", so the first gatherIoRate call samples at once.
     */
    private long nextIoCheck = System.currentTimeMillis();
    /**
     * Counts rate samples. At six samples of ten seconds each, a FINE log line comes out about
     * once a minute.
     */
    private int ioCheckCount;

    public LocalRestoreQueue(BackupSource backupSource, ManifestManager manifestManager, SecureRestoreJob job,
            byte[] privateKey) {
        super(backupSource, manifestManager, job);

        // privateKey needs to be 448 bits (56 bytes)
        if (privateKey == null || privateKey.length * 8 != 448) {
            throw new DebugRuntimeException("privateKey is not 448 bits! privateKey=" + privateKey + ", " + this);
        }

        this.cipher448 = new Blowfish448(privateKey);
        this.cipher128 = new Blowfish128(privateKey);
    }

    public Blowfish448 getCipher448() {
        return cipher448;
    }

    public Blowfish128 getCipher128() {
        return cipher128;
    }

    /**
     * Stats of the current local restore.
     */
    public RestoreStats getLocalRestoreStats() {
        return localRestoreStats;
    }

    @Override
    protected RestoreResult processRestoreTodo(RestoreTodo todo) {
        RestoreResult result = null;
        try {
            // execute restore
            IBackupHandler restoreHandler = todo.getBackupHandler();
            restoreHandler.init(env, new RestoreQueue.RestoreControl(), todo.getFileVersion());
            result = restoreHandler.executeLocalRestore(getRestoreJob());
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Caught Exception. Skipping! todo=" + todo, e);
            result = new RestoreResult(false, todo.getFileVersion().getFileId().asHex());
            result.setProblemUnknown();
        }
        return result;
    }

    @Override
    protected boolean isOk() {
        // A local restore never reports itself not ok; no remote link is involved.
        return true;
    }

    @Override
    protected void restoreStarted(RestoreJob job) throws MessageException {
        // make sure job didn't get cancelled to start
        if (job != null) {
            // Fresh stats for each started restore, scoped to this source/target pair.
            this.localRestoreStats = new RestoreStats(backupSource.getSourceId(), backupSource.getTargetId(),
                    backupSource.isBackupTarget());
            this.localRestoreStats.init(job);
            // Resetting the counter keeps an earlier restore's bytes out of this one's rates.
            ioCounter.reset();
            log.info("-->> Local Restore STARTED! " + localRestoreStats.toProgressString() + ", " + job);
            backupSource.sendEvent(new RestoreStartedEvent(backupSource, job));
        }
        else {
            log.info("Local Restore started but already cancelled, instructions are null! " + this);
        }
    }

    @Override
    protected void restoreStopped(boolean completed) throws MessageException {
        // setCompleted also stamps or clears the job's completion time.
        this.restoreJob.setCompleted(completed);
        this.localRestoreStats.setRestoring(false);
        log.info("-->> Local Restore " + (restoreJob.isCompleted() ? "COMPLETED" : "STOPPED") + "! "
                + localRestoreStats.toProgressString() + ", " + restoreJob);
        // Samples the rate once more, if due, so the stopped event carries current figures.
        gatherIoRate();
        backupSource.sendEvent(new RestoreStoppedEvent(backupSource, localRestoreStats, restoreJob));
    }

    @Override
    protected void notifyFileRestoreStarted(RestoreTodo todo) throws MessageException {
        SecureFileVersion secureFileVersion = todo.getFileVersion();
        // The byte count is read from the still-encrypted version. The path needs decrypting with
        // cipher128 before the stats can show the current file.
        long numSourceBytes = secureFileVersion.getVersion().getSourceLength();
        FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128()); // decrypted
        this.localRestoreStats.setCurrentFile(fileVersion.getBackupFile().getSourceFile(), numSourceBytes);
    }

    @Override
    public void trackRestoreData(BackupData backupData) {
        this.localRestoreStats.restoreBackupData(backupData);
        long numSourceBytes = backupData.getSourceLength();
        // Only source-length bytes feed the counter, so rates are in restored source bytes per
        // second.
        ioCounter.add(numSourceBytes);
        gatherIoRate();
    }

    @Override
    protected void notifyFileRestoreDone(RestoreTodo todo) throws MessageException {
        SecureFileVersion secureFileVersion = todo.getFileVersion();
        this.localRestoreStats.fileRestoreDone(secureFileVersion);
        // Running totals are copied into the job after each file, so the job itself records
        // progress and the last file restored.
        this.restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        this.restoreJob.setNumBytesRestored(localRestoreStats.getNumBytesRestored());
        this.restoreJob.setNumFilesRestored(localRestoreStats.getNumFilesRestored());
        FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128());
        // Directories are counted in the stats but raise no done event.
        if (!fileVersion.isDirectory()) {
            backupSource.sendEvent(new FileRestoreDoneEvent(backupSource, fileVersion));
        }
        gatherIoRate();
    }

    @Override
    protected void notifyFileRestoreFailed(RestoreTodo todo, RestoreResult result) throws MessageException {
        SecureFileVersion secureFileVersion = todo.getFileVersion();
        FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128());
        // A missing result is replaced by a generic failure keyed by the source path, so the stats
        // always get a result.
        if (result == null) {
            result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
            result.setProblemUnknown();
        }
        // The failed event is sent only when addProblemResult returns true.
        if (localRestoreStats.addProblemResult(result)) {
            backupSource.sendEvent(new FileRestoreFailedEvent(backupSource, fileVersion));
        }
        gatherIoRate();
    }

    private void gatherIoRate() {
        long now = System.currentTimeMillis();
        // Throttle: does nothing until the ten-second interval has passed since the last sample.
        if (now >= nextIoCheck) {
            nextIoCheck = now + RATE_INTERVAL;
            double ioRate = ioCounter.getRate();
            double ioAvgRate = ioCounter.getAverageRate();
            // Send and receive rates are both set to the same average rate. The current rate is
            // only used in the log line.
            this.localRestoreStats.setSendRateInBytesPerSec(ioAvgRate);
            this.localRestoreStats.setReceiveRateInBytesPerSec(ioAvgRate);
            ioCheckCount++;
            // Logs and restarts the count on every sixth sample.
            if (ioCheckCount >= 6) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("LOCAL RESTORE IO:: " + backupSource.getIdPair() + " io(cur:avg)=" + ioRate + ":"
                            + ioAvgRate);
                }
                ioCheckCount = 0;
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("LocalRestoreQueue@").append(hashCode()).append("[ ");
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }

}
