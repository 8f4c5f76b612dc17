package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The progress of one restore, for the entity running it and for the user: files and bytes done
 * against the job's totals, the file in progress, rates and the files that had problems.
 */
public class RestoreStats implements Serializable {
	private static final long serialVersionUID = -3530286211856549290L;

	/** At most this many problem results are kept; the count goes on. */
	public static final int MAX_PROBLEMS = 100;

	private final long sourceId;
	private final long targetId;
	private final boolean backupTarget;

	private long restoreId;
	private boolean selectedForRestore;
	private boolean restoring;
	private long startTime;

	private int numFilesToRestore;
	private long numBytesToRestore;
	private int numFilesRestored;
	private long numBytesRestored;

	private File currentFile;
	private long currentFileNumBytes;
	private long currentFileBytesRestored;

	private double sendRateInBytesPerSec;
	private double receiveRateInBytesPerSec;

	private int problemCount;
	/** Not sent with the stats. */
	private transient ArrayList<RestoreResult> problemResults = new ArrayList<RestoreResult>();

	public RestoreStats(long sourceId, long targetId, boolean backupTarget) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.backupTarget = backupTarget;
	}

	/**
	 * Starts the stats for a job: its id and totals, the counts it already restored (a resumed
	 * job) and no problems yet.
	 */
	public synchronized void init(RestoreJob job) {
		restoreId = job.getRestoreId();
		numFilesToRestore = job.getNumFilesToRestore();
		numBytesToRestore = job.getNumBytesToRestore();
		numFilesRestored = job.getNumFilesRestored();
		numBytesRestored = job.getNumBytesRestored();
		currentFile = null;
		currentFileNumBytes = 0;
		currentFileBytesRestored = 0;
		problemCount = 0;
		problemResults = new ArrayList<RestoreResult>();
		startTime = System.currentTimeMillis();
		restoring = true;
	}

	public long getSourceId() {
		return sourceId;
	}

	public long getTargetId() {
		return targetId;
	}

	public boolean isBackupTarget() {
		return backupTarget;
	}

	public synchronized long getRestoreId() {
		return restoreId;
	}

	public synchronized void setRestoreId(long restoreId) {
		this.restoreId = restoreId;
	}

	public synchronized boolean isSelectedForRestore() {
		return selectedForRestore;
	}

	public synchronized void setSelectedForRestore(boolean selectedForRestore) {
		this.selectedForRestore = selectedForRestore;
	}

	public synchronized boolean isRestoring() {
		return restoring;
	}

	public synchronized void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	public synchronized void setCurrentFile(File file, long numBytes) {
		currentFile = file;
		currentFileNumBytes = numBytes;
		currentFileBytesRestored = 0;
	}

	public synchronized File getCurrentFile() {
		return currentFile;
	}

	/**
	 * Counts a block of the current file as restored.
	 */
	public synchronized void restoreBackupData(BackupData backupData) {
		if (backupData != null) {
			currentFileBytesRestored += backupData.getSourceLength();
			numBytesRestored += backupData.getSourceLength();
		}
	}

	/**
	 * Counts the current file as done.
	 */
	public synchronized void fileRestoreDone(SecureFileVersion fileVersion) {
		numFilesRestored++;
		currentFileBytesRestored = currentFileNumBytes;
	}

	/**
	 * Records a file that had a problem; a result without one is not recorded.
	 *
	 * @return whether it was recorded as a problem
	 */
	public synchronized boolean addProblemResult(RestoreResult result) {
		boolean problem = !result.isOk() || result.isProblemChecksumFailed() || result.isProblemUnableToReplaceOriginal()
				|| result.isProblemUnknown();
		if (!problem) {
			return false;
		}
		problemCount++;
		if (problemResults != null && problemResults.size() < MAX_PROBLEMS) {
			problemResults.add(result);
		}
		return true;
	}

	public synchronized int getProblemCount() {
		return problemCount;
	}

	/**
	 * The first MAX_PROBLEMS problem results; null once the stats were sent elsewhere.
	 */
	public synchronized Collection<RestoreResult> getProblemResults() {
		return problemResults != null ? new ArrayList<RestoreResult>(problemResults) : null;
	}

	public synchronized int getNumFilesToRestore() {
		return numFilesToRestore;
	}

	public synchronized long getNumBytesToRestore() {
		return numBytesToRestore;
	}

	public synchronized int getNumFilesRestored() {
		return numFilesRestored;
	}

	public synchronized long getNumBytesRestored() {
		return numBytesRestored;
	}

	public synchronized double getCurrentFileCompletionRatio() {
		return currentFileNumBytes > 0 ? Math.min(1.0, (double) currentFileBytesRestored / currentFileNumBytes) : 0.0;
	}

	public synchronized double getCompletionRatio() {
		return numBytesToRestore > 0 ? Math.min(1.0, (double) numBytesRestored / numBytesToRestore) : 0.0;
	}

	public synchronized double getSendRateInBytesPerSec() {
		return sendRateInBytesPerSec;
	}

	public synchronized void setSendRateInBytesPerSec(double rate) {
		this.sendRateInBytesPerSec = rate;
	}

	public synchronized double getReceiveRateInBytesPerSec() {
		return receiveRateInBytesPerSec;
	}

	public synchronized void setReceiveRateInBytesPerSec(double rate) {
		this.receiveRateInBytesPerSec = rate;
	}

	/**
	 * Seconds left at the receive rate; 0 without a rate.
	 */
	public synchronized double getEstimatedTimeRemainingToReceive() {
		long remaining = Math.max(0L, numBytesToRestore - numBytesRestored);
		return receiveRateInBytesPerSec > 0 ? remaining / receiveRateInBytesPerSec : 0.0;
	}

	public synchronized String toProgressString() {
		long elapsed = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
		return "restoreId=" + restoreId + ", files=" + numFilesRestored + "/" + numFilesToRestore + ", bytes="
				+ numBytesRestored + "/" + numBytesToRestore + ", problems=" + problemCount + ", elapsed(ms)=" + elapsed;
	}

	@Override
	public synchronized String toString() {
		return "RestoreStats[" + sourceId + ":" + targetId + (backupTarget ? " target" : " source") + ", restoring="
				+ restoring + ", selected=" + selectedForRestore + ", " + toProgressString() + ", currentFile=" + currentFile
				+ "]";
	}
}
