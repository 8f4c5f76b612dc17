/*
 * Holds an immutable, serializable snapshot of one source and target pair's progress: the last
 * scan's file and byte counts, what is left to back up, and the bytes completed this session. The
 * constructor sets every field once and the getters only read them. The timestamp is the one value
 * the caller does not pass in.
 */
package com.renrilin.backup.save;

import java.io.Serializable;

/**
 * The figures a backup target reports to the side holding its archive (and to the authority): the
 * last scan and what is left to back up.
 */
public class BackupUsageStats implements Serializable {
	private static final long serialVersionUID = 5155226950960245919L;

	private final long sourceId;
	private final long targetId;
	private final boolean scanning;
	private final int numFilesScanned;
	private final long numBytesScanned;
	private final int numRemainingFiles;
	private final long numRemainingBytes;
	private final long sessionSourceBytesCompleted;
	private final double sessionCompletedRate;
	private final boolean backupActivity;
	/**
	 * Set by the field initializer when the object is built, so it records when the figures were
	 * taken. Deserialization restores the stored value rather than re-running the initializer, so
	 * the receiver sees the sender's time, not the arrival time.
	 */
	private final long timestamp = System.currentTimeMillis();

	public BackupUsageStats(long sourceId, long targetId, boolean scanning, int numFilesScanned, long numBytesScanned,
			int numRemainingFiles, long numRemainingBytes, long sessionSourceBytesCompleted, double sessionCompletedRate,
			boolean backupActivity) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.scanning = scanning;
		this.numFilesScanned = numFilesScanned;
		this.numBytesScanned = numBytesScanned;
		this.numRemainingFiles = numRemainingFiles;
		this.numRemainingBytes = numRemainingBytes;
		this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
		this.sessionCompletedRate = sessionCompletedRate;
		this.backupActivity = backupActivity;
	}

	public long getSourceId() {
		return sourceId;
	}

	public long getTargetId() {
		return targetId;
	}

	public boolean isScanning() {
		return scanning;
	}

	public int getNumFilesScanned() {
		return numFilesScanned;
	}

	public long getNumBytesScanned() {
		return numBytesScanned;
	}

	public int getNumRemainingFiles() {
		return numRemainingFiles;
	}

	public long getNumRemainingBytes() {
		return numRemainingBytes;
	}

	public long getSessionSourceBytesCompleted() {
		return sessionSourceBytesCompleted;
	}

	public double getSessionCompletedRate() {
		return sessionCompletedRate;
	}

	/** Whether the figures come from a backup run rather than from a scan alone. */
	public boolean isBackupActivity() {
		return backupActivity;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		// Prints counts as files/bytes pairs, e.g. 12 files and 4096 bytes scanned show as
		// "scanned=12/4096". Both backupActivity and timestamp are left out.
		return "BackupUsageStats[" + sourceId + ":" + targetId + ", scanning=" + scanning + ", scanned=" + numFilesScanned
				+ "/" + numBytesScanned + ", remaining=" + numRemainingFiles + "/" + numRemainingBytes + ", completed="
				+ sessionSourceBytesCompleted + ", rate=" + sessionCompletedRate + "]";
	}
}
