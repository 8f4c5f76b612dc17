/*
 * Carries a finished backup run's entity together with the files still to retry, so listeners can
 * plan another attempt.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * A backup run completed; carries the files left for a retry, if any.
 */
public class BackupCompletedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 2946409711618049437L;

	private final Collection<File> retries;

	/**
	 * Without a retry list the event gets an empty, immutable list rather than null.
	 */
	public BackupCompletedEvent(BackupEntity source) {
		this(source, Collections.<File> emptyList());
	}

	public BackupCompletedEvent(BackupEntity source, Collection<File> retries) {
		super(source);
		this.retries = retries;
	}

	public Collection<File> getRetries() {
		return retries;
	}
}
