/*
 * Reports the outcome of a maintenance pass that found corruption: when it happened, how many
 * files were dropped and how many bad blocks were seen.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Maintenance found bad blocks in the archive and removed the files that used them.
 */
public class CorruptionDetectedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 1702318836120930467L;

	private final long timestamp;
	private final int numFilesRemoved;
	/**
	 * Bad blocks are counted in a long while removed files use an int, so the block count can grow
	 * past the int range.
	 */
	private final long numBadBlocks;

	public CorruptionDetectedEvent(BackupEntity source, long timestamp, int numFilesRemoved, long numBadBlocks) {
		super(source);
		this.timestamp = timestamp;
		this.numFilesRemoved = numFilesRemoved;
		this.numBadBlocks = numBadBlocks;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getNumFilesRemoved() {
		return numFilesRemoved;
	}

	public long getNumBadBlocks() {
		return numBadBlocks;
	}
}
