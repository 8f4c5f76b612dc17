/*
 * Reports a backup run that stopped early, pairing the stop code with the files still to retry, so
 * listeners know both why it stopped and what is left.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * A backup run stopped before completing; carries why and the files left for a retry.
 */
public class BackupStoppedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -4436281990146404618L;

	private final BackupStopCode stopReasonCode;
	private final Collection<File> retries;

	/**
	 * The short form fills in an empty, immutable retry list, so getRetries is not null for events
	 * built this way.
	 */
	public BackupStoppedEvent(BackupEntity source, BackupStopCode stopReasonCode) {
		this(source, stopReasonCode, Collections.<File> emptyList());
	}

	/**
	 * The retry collection is stored as passed, not copied, so later changes by the sender show
	 * through getRetries.
	 */
	public BackupStoppedEvent(BackupEntity source, BackupStopCode stopReasonCode, Collection<File> retries) {
		super(source);
		this.stopReasonCode = stopReasonCode;
		this.retries = retries;
	}

	public BackupStopCode getStopReasonCode() {
		return stopReasonCode;
	}

	public Collection<File> getRetries() {
		return retries;
	}
}
