/*
 * Holds one backup entity's figures behind the instance lock. Every accessor of a mutable field is
 * synchronized, so a reader sees fields that agree with each other, and toString reads many of
 * them in one consistent snapshot. resetBackupRunStats stamps the start of a run;
 * addSessionSourceBytesCompleted turns that stamp into the completed rate, and
 * getEstimatedTimeRemaining divides the bytes left by that rate. The bytes left are reduced by
 * what the sending FileTodo has already sent. getBackupUsageStats packs a subset of the fields for
 * sending elsewhere.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.utils.Stopwatch;

import java.io.Serializable;

/**
 * The state and figures of one backup entity: readiness, what it is doing, the archive's size, what
 * is left to back up and how the current run goes. Kept by the entity's manifest manager, sent to
 * the other side and to the user interface.
 */
public class BackupStats implements Serializable {
	private static final long serialVersionUID = 2283740013339466720L;

	/**
	 * Final identity of the source and target pair, set once in the constructor and so read
	 * without the lock.
	 */
	private final long sourceId;
	private final long targetId;
	private final boolean backupTarget;

	// state
	private boolean backupReady;
	/**
	 * Stored as given by setBackupReady; toString shows it only while not ready.
	 */
	private BackupNotReadyCode backupNotReadyCode;
	private boolean backingUp;
	private boolean validating;
	private boolean selectedForBackup;
	private boolean scanning;
	private boolean connected;
	private boolean authorized;
	private boolean usingForBackup;
	private long resumeTime;
	/**
	 * Null means there is space; isOutOfSpace tests only this reference.
	 */
	private OutOfSpaceStats outOfSpace;
	/**
	 * When space first ran out, or 0 while there is space; maintained only by setOutOfSpace.
	 */
	private long outOfSpaceTimestamp;
	private ArchiveMaintenanceStats archiveMaintenanceStats;
	private ArchiveMaintenanceStats cacheMaintenanceStats;
	private SyncProgressStats syncProgressStats;

	// archive
	private int numFilesBackedUp;
	private long manifestSize;
	private long dataSize;
	private long remoteManifestSize;
	private long estimatedFreeSpace;
	private long lastBackupTimestamp;
	private long nextBackupTimestamp;

	// left to do
	private int numRemainingFilesToBackup;
	private long numRemainingSourceBytes;
	private int numScheduledFiles;
	private long numScheduledBytes;
	private long nextScheduledTime;
	private int numFilesScanned;
	private long numBytesScanned;

	// current run
	private long sessionStartTimestamp;
	/**
	 * Counted through incrementSessionActualBytesSent and zeroed per run. It is kept apart from
	 * the source bytes completed that drive the ratio and the rate.
	 */
	private long sessionActualBytesSent;
	private int sessionFilesCompleted;
	private long sessionSourceBytesCompleted;
	private long sessionLastSourceBytesCompletedTimestamp;
	private double sessionCompletedRateInBytesPerSec;
	/**
	 * Moved only by deltas, and zeroed at the start of each run.
	 */
	private long numSourceBytesReceived;
	private double sendRateInBytesPerSec;
	private double receiveRateInBytesPerSec;
	private FileTodo analyzingFileTodo;
	/**
	 * Its bytes sent are subtracted from the remaining bytes by
	 * getNumRemainingSourceBytesAdjustedWithTodo.
	 */
	private FileTodo sendingFileTodo;
	/**
	 * The durations are final and are reset in place, so references handed out by the getters stay
	 * current across runs; their getters skip the lock because the references never change.
	 */
	private final Duration readDuration = new Duration();
	private final Duration deltaDuration = new Duration();
	private final Duration compressDuration = new Duration();
	private final Duration encryptDuration = new Duration();
	private final Duration receiveDuration = new Duration();
	/**
	 * Transient, so a deserialized copy has none until getSessionStopwatch creates one.
	 */
	private transient Stopwatch sessionStopwatch;

	public BackupStats(long sourceId, long targetId, boolean backupTarget) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.backupTarget = backupTarget;
	}

	public long getSourceId() {
		return sourceId;
	}

	public long getTargetId() {
		return targetId;
	}

	/** Whether these are the stats of a BackupTarget (this computer backing up to another). */
	public boolean isBackupTarget() {
		return backupTarget;
	}

	// ----------------------------------------------------------------- state

	public synchronized boolean isBackupReady() {
		return backupReady;
	}

	/**
	 * Ready clears nothing but the flag; the last not ready code stays readable.
	 */
	public synchronized void setBackupReady(boolean backupReady, BackupNotReadyCode notReadyCode) {
		this.backupReady = backupReady;
		// Whatever code is passed is kept, whichever way the flag is set.
		this.backupNotReadyCode = notReadyCode;
	}

	public synchronized BackupNotReadyCode getBackupNotReadyCode() {
		return backupNotReadyCode;
	}

	public synchronized boolean isBackingUp() {
		return backingUp;
	}

	public synchronized void setBackingUp(boolean backingUp) {
		this.backingUp = backingUp;
	}

	public synchronized boolean isValidating() {
		return validating;
	}

	public synchronized void setValidating(boolean validating) {
		this.validating = validating;
	}

	public synchronized boolean isSelectedForBackup() {
		return selectedForBackup;
	}

	public synchronized void setSelectedForBackup(boolean selectedForBackup) {
		this.selectedForBackup = selectedForBackup;
	}

	public synchronized boolean isScanning() {
		return scanning;
	}

	public synchronized void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}

	public synchronized boolean isAuthorized() {
		return authorized;
	}

	public synchronized void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	public synchronized boolean isUsingForBackup() {
		return usingForBackup;
	}

	public synchronized void setUsingForBackup(boolean usingForBackup) {
		this.usingForBackup = usingForBackup;
	}

	public synchronized long getResumeTime() {
		return resumeTime;
	}

	/**
	 * Backup is paused until this time; 0 (or a past time) means not paused.
	 */
	public synchronized void setResumeTime(long resumeTime) {
		this.resumeTime = resumeTime;
	}

	public synchronized boolean isPaused() {
		// Derived from the clock rather than stored, so a pause ends by itself once resumeTime
		// passes, without any setter call.
		return getRemainingResumeInMillis() > 0L;
	}

	/**
	 * Milliseconds until backup resumes; 0 when not paused.
	 */
	public synchronized long getRemainingResumeInMillis() {
		// For example, a resumeTime 5,000 ms ahead gives 5,000; a past time or 0 gives a negative
		// difference that the max turns into 0.
		return Math.max(0L, resumeTime - System.currentTimeMillis());
	}

	public synchronized boolean isOutOfSpace() {
		return outOfSpace != null;
	}

	public synchronized OutOfSpaceStats getOutOfSpace() {
		return outOfSpace;
	}

	public synchronized long getOutOfSpaceTimestamp() {
		return outOfSpaceTimestamp;
	}

	/**
	 * Null means there is space; the time is taken when space first runs out.
	 */
	public synchronized void setOutOfSpace(OutOfSpaceStats outOfSpace) {
		// The old reference must be tested before it is overwritten below. A second non-null value
		// while already out of space keeps the first timestamp, and null puts it back to 0.
		if (outOfSpace != null && this.outOfSpace == null) {
			outOfSpaceTimestamp = System.currentTimeMillis();
		} else if (outOfSpace == null) {
			outOfSpaceTimestamp = 0L;
		}
		this.outOfSpace = outOfSpace;
	}

	public synchronized ArchiveMaintenanceStats getArchiveMaintenanceStats() {
		return archiveMaintenanceStats;
	}

	public synchronized void setArchiveMaintenanceStats(ArchiveMaintenanceStats archiveMaintenanceStats) {
		this.archiveMaintenanceStats = archiveMaintenanceStats;
	}

	public synchronized ArchiveMaintenanceStats getCacheMaintenanceStats() {
		return cacheMaintenanceStats;
	}

	public synchronized void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintenanceStats) {
		this.cacheMaintenanceStats = cacheMaintenanceStats;
	}

	/**
	 * How far the manifest sync of a validation got; null when not syncing.
	 */
	public synchronized SyncProgressStats getSyncProgressStats() {
		return syncProgressStats;
	}

	public synchronized void setSyncProgressStats(SyncProgressStats syncProgressStats) {
		this.syncProgressStats = syncProgressStats;
	}

	public synchronized boolean isMaintaining() {
		// A null stats object counts as not maintaining.
		return archiveMaintenanceStats != null && archiveMaintenanceStats.isRunning();
	}

	public synchronized boolean isMaintainingCache() {
		return cacheMaintenanceStats != null && cacheMaintenanceStats.isRunning();
	}

	// ----------------------------------------------------------------- archive

	public synchronized int getNumFilesBackedUp() {
		return numFilesBackedUp;
	}

	public synchronized void setNumFilesBackedUp(int numFilesBackedUp) {
		this.numFilesBackedUp = numFilesBackedUp;
	}

	public synchronized void adjustNumFilesBackedUp(int delta) {
		// Unlike the remaining counters, this adds the delta with no floor.
		numFilesBackedUp += delta;
	}

	public synchronized long getManifestSize() {
		return manifestSize;
	}

	public synchronized void setManifestSize(long manifestSize) {
		this.manifestSize = manifestSize;
	}

	public synchronized void adjustManifestSize(long delta) {
		manifestSize += delta;
	}

	/** The bytes of the archive's block data. */
	public synchronized long getDataSize() {
		return dataSize;
	}

	public synchronized void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public synchronized long getRemoteManifestSize() {
		return remoteManifestSize;
	}

	public synchronized void setRemoteManifestSize(long remoteManifestSize) {
		this.remoteManifestSize = remoteManifestSize;
	}

	public synchronized long getEstimatedFreeSpace() {
		return estimatedFreeSpace;
	}

	public synchronized void setEstimatedFreeSpace(long estimatedFreeSpace) {
		this.estimatedFreeSpace = estimatedFreeSpace;
	}

	public synchronized void adjustEstimatedFreeSpace(long delta) {
		estimatedFreeSpace += delta;
	}

	public synchronized long getLastBackupTimestamp() {
		return lastBackupTimestamp;
	}

	public synchronized void setLastBackupTimestamp(long lastBackupTimestamp) {
		this.lastBackupTimestamp = lastBackupTimestamp;
	}

	public synchronized long getNextBackupTimestamp() {
		return nextBackupTimestamp;
	}

	public synchronized void setNextBackupTimestamp(long nextBackupTimestamp) {
		this.nextBackupTimestamp = nextBackupTimestamp;
	}

	// ----------------------------------------------------------------- left to do

	public synchronized int getNumRemainingFilesToBackup() {
		return numRemainingFilesToBackup;
	}

	public synchronized void setNumRemainingFilesToBackup(int num) {
		numRemainingFilesToBackup = num;
	}

	/**
	 * Never below zero.
	 */
	public synchronized void adjustNumRemainingFilesToBackup(int delta) {
		// For example, 3 remaining with a delta of -5 gives 0.
		numRemainingFilesToBackup = Math.max(0, numRemainingFilesToBackup + delta);
	}

	public synchronized long getNumRemainingSourceBytes() {
		return numRemainingSourceBytes;
	}

	public synchronized void setNumRemainingSourceBytes(long num) {
		numRemainingSourceBytes = num;
	}

	/**
	 * Never below zero.
	 */
	public synchronized void adjustNumRemainingSourceBytes(long delta) {
		numRemainingSourceBytes = Math.max(0L, numRemainingSourceBytes + delta);
	}

	/**
	 * The bytes left, less what of the file being sent is already done.
	 */
	public synchronized long getNumRemainingSourceBytesAdjustedWithTodo() {
		// With no file being sent nothing is subtracted. For example, 10,000 bytes remaining with
		// 4,000 of the sending file already sent gives 6,000, and the result never drops below
		// zero.
		long done = sendingFileTodo != null ? sendingFileTodo.getNumBytesSent() : 0L;
		return Math.max(0L, numRemainingSourceBytes - done);
	}

	public synchronized int getNumScheduledFiles() {
		return numScheduledFiles;
	}

	public synchronized void setNumScheduledFiles(int numScheduledFiles) {
		this.numScheduledFiles = numScheduledFiles;
	}

	public synchronized long getNumScheduledBytes() {
		return numScheduledBytes;
	}

	public synchronized void setNumScheduledBytes(long numScheduledBytes) {
		this.numScheduledBytes = numScheduledBytes;
	}

	public synchronized long getNextScheduledTime() {
		return nextScheduledTime;
	}

	public synchronized void setNextScheduledTime(long nextScheduledTime) {
		this.nextScheduledTime = nextScheduledTime;
	}

	/**
	 * Takes the counts of the files waiting for a scheduled backup.
	 */
	public synchronized void updateScheduleFileStats(ScheduledFileQueue.ScheduledFileStats schedStats) {
		// A null argument leaves the previous scheduled figures as they were.
		if (schedStats != null) {
			numScheduledFiles = schedStats.getNumFiles();
			numScheduledBytes = schedStats.getNumBytes();
			nextScheduledTime = schedStats.getNextScheduledTime();
		}
	}

	public synchronized int getNumFilesScanned() {
		return numFilesScanned;
	}

	public synchronized void setNumFilesScanned(int numFilesScanned) {
		this.numFilesScanned = numFilesScanned;
	}

	public synchronized long getNumBytesScanned() {
		return numBytesScanned;
	}

	public synchronized void setNumBytesScanned(long numBytesScanned) {
		this.numBytesScanned = numBytesScanned;
	}

	// ----------------------------------------------------------------- current run

	/**
	 * Starts the figures of a new run.
	 */
	public synchronized void resetBackupRunStats() {
		// The new start time is the base that addSessionSourceBytesCompleted measures elapsed time
		// from.
		sessionStartTimestamp = System.currentTimeMillis();
		sessionActualBytesSent = 0;
		sessionFilesCompleted = 0;
		sessionSourceBytesCompleted = 0;
		sessionLastSourceBytesCompletedTimestamp = 0;
		sessionCompletedRateInBytesPerSec = 0;
		numSourceBytesReceived = 0;
		analyzingFileTodo = null;
		sendingFileTodo = null;
		readDuration.reset();
		deltaDuration.reset();
		compressDuration.reset();
		encryptDuration.reset();
		receiveDuration.reset();
		// A fresh stopwatch replaces the old one, so timings do not carry over between runs.
		sessionStopwatch = new Stopwatch();
	}

	public synchronized Stopwatch getSessionStopwatch() {
		// Created lazily for stats that were never reset, or that came from deserialization with
		// the transient field empty.
		if (sessionStopwatch == null) {
			sessionStopwatch = new Stopwatch();
		}
		return sessionStopwatch;
	}

	public synchronized long getSessionStartTimestamp() {
		return sessionStartTimestamp;
	}

	public synchronized long getSessionActualBytesSent() {
		return sessionActualBytesSent;
	}

	public synchronized void incrementSessionActualBytesSent(long num) {
		sessionActualBytesSent += num;
	}

	public synchronized int getSessionFilesCompleted() {
		return sessionFilesCompleted;
	}

	public synchronized void incrementSessionFilesCompleted(int num) {
		sessionFilesCompleted += num;
	}

	public synchronized long getSessionSourceBytesCompleted() {
		return sessionSourceBytesCompleted;
	}

	public synchronized void setSessionSourceBytesCompleted(long num) {
		sessionSourceBytesCompleted = num;
	}

	/**
	 * Source bytes done (sent or found in the archive); updates the run's completed rate.
	 */
	public synchronized void addSessionSourceBytesCompleted(long num) {
		long now = System.currentTimeMillis();
		sessionSourceBytesCompleted += num;
		sessionLastSourceBytesCompletedTimestamp = now;
		long elapsed = now - sessionStartTimestamp;
		// With no run started (a start time of 0) or no time elapsed, the previous rate stays,
		// which avoids a division by zero.
		if (sessionStartTimestamp > 0 && elapsed > 0) {
			// Rate over the whole run so far. For example, 5,000,000 bytes completed 10,000 ms
			// after the start gives 500,000 bytes per second.
			sessionCompletedRateInBytesPerSec = sessionSourceBytesCompleted * 1000.0 / elapsed;
		}
	}

	public synchronized long getSessionLastSourceBytesCompletedTimestamp() {
		return sessionLastSourceBytesCompletedTimestamp;
	}

	public synchronized double getSessionCompletedRateInBytesPerSec() {
		return sessionCompletedRateInBytesPerSec;
	}

	public synchronized void setSessionCompletedRateInBytesPerSec(double rate) {
		sessionCompletedRateInBytesPerSec = rate;
	}

	public synchronized long getNumSourceBytesReceived() {
		return numSourceBytesReceived;
	}

	public synchronized void adjustNumSourceBytesReceived(long delta) {
		numSourceBytesReceived += delta;
	}

	public synchronized double getSendRateInBytesPerSec() {
		return sendRateInBytesPerSec;
	}

	public synchronized void setSendRateInBytesPerSec(double rate) {
		sendRateInBytesPerSec = rate;
	}

	public synchronized double getReceiveRateInBytesPerSec() {
		return receiveRateInBytesPerSec;
	}

	public synchronized void setReceiveRateInBytesPerSec(double rate) {
		receiveRateInBytesPerSec = rate;
	}

	public synchronized FileTodo getAnalyzingFileTodo() {
		return analyzingFileTodo;
	}

	public synchronized void setAnalyzingFileTodo(FileTodo todo) {
		analyzingFileTodo = todo;
	}

	public synchronized FileTodo getSendingFileTodo() {
		return sendingFileTodo;
	}

	public synchronized void setSendingFileTodo(FileTodo todo) {
		sendingFileTodo = todo;
	}

	public Duration getReadDuration() {
		return readDuration;
	}

	public Duration getDeltaDuration() {
		return deltaDuration;
	}

	public Duration getCompressDuration() {
		return compressDuration;
	}

	public Duration getEncryptDuration() {
		return encryptDuration;
	}

	public Duration getReceiveDuration() {
		return receiveDuration;
	}

	/**
	 * Share of the run done: completed source bytes against those plus the bytes left (less what
	 * of the file being sent is done, when adjustedWithTodo).
	 */
	public synchronized double getCompletionRatio(boolean adjustedWithTodo) {
		long remaining = adjustedWithTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : numRemainingSourceBytes;
		long total = sessionSourceBytesCompleted + remaining;
		// For example, 3,000 bytes completed and 7,000 left gives 0.3. With both at zero, the run
		// counts as done only when no files remain.
		return total > 0 ? (double) sessionSourceBytesCompleted / total : (numRemainingFilesToBackup == 0 ? 1.0 : 0.0);
	}

	public double getCompletionRatio() {
		// Not synchronized itself; the synchronized overload it calls takes the lock.
		return getCompletionRatio(true);
	}

	/**
	 * Seconds left at the run's completed rate; 0 without a rate.
	 */
	public synchronized double getEstimatedTimeRemaining() {
		// For example, 6,000,000 bytes left at 500,000 bytes per second gives 12 seconds.
		return sessionCompletedRateInBytesPerSec > 0 ? getNumRemainingSourceBytesAdjustedWithTodo()
				/ sessionCompletedRateInBytesPerSec : 0.0;
	}

	/**
	 * The figures sent to the other side and the authority.
	 */
	public synchronized BackupUsageStats getBackupUsageStats(boolean backupActivity) {
		// Built under the lock, so the counts and the rate come from the same moment.
		return new BackupUsageStats(sourceId, targetId, scanning, numFilesScanned, numBytesScanned,
				numRemainingFilesToBackup, numRemainingSourceBytes, sessionSourceBytesCompleted,
				sessionCompletedRateInBytesPerSec, backupActivity);
	}

	public synchronized String toProgressString() {
		return sourceId + ":" + targetId + " scanning=" + scanning + ", scanned=" + numFilesScanned + " files/"
				+ numBytesScanned + " bytes, remaining=" + numRemainingFilesToBackup + " files/" + numRemainingSourceBytes
				+ " bytes, completed=" + sessionSourceBytesCompleted + " bytes, rate(B/s)="
				+ Math.round(sessionCompletedRateInBytesPerSec);
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("BackupStats[");
		sb.append(sourceId).append(":").append(targetId).append(backupTarget ? " target" : " source");
		sb.append(", ready=").append(backupReady);
		if (!backupReady) {
			sb.append(", notReadyCode=").append(backupNotReadyCode);
		}
		sb.append(", backingUp=").append(backingUp);
		sb.append(", validating=").append(validating);
		sb.append(", selected=").append(selectedForBackup);
		// isPaused takes the same lock again, which Java's reentrant monitors allow, and it reads
		// the clock now.
		sb.append(", paused=").append(isPaused());
		sb.append(", outOfSpace=").append(outOfSpace);
		sb.append(", numFilesBackedUp=").append(numFilesBackedUp);
		sb.append(", manifestSize=").append(manifestSize);
		sb.append(", ").append(toProgressString());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * The progress of a manifest sync: whether it is syncing files (else blocks) and the percent
	 * done.
	 */
	public static class SyncProgressStats implements Serializable {
		private static final long serialVersionUID = -1224190316587393441L;

		/**
		 * Immutable; each step of a sync is reported by passing a new instance to
		 * setSyncProgressStats.
		 */
		private final boolean files;
		private final int percent;

		public SyncProgressStats(boolean files, int percent) {
			this.files = files;
			this.percent = percent;
		}

		public boolean isFiles() {
			return files;
		}

		public int getPercent() {
			return percent;
		}

		@Override
		public String toString() {
			return (files ? "files " : "blocks ") + percent + "%";
		}
	}
}
