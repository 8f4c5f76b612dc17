/*
 * Asks the source to start a restore and carries the whole SecureRestoreJob, file-id groups
 * included, as an ordinary field of the message. The no-argument constructor leaves the job null
 * until something else fills it.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.messaging.message.Message;

/**
 * Asks the source to send the files of the restore job.
 */
public class StartRestoreMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 260056438539586915L;

	/**
	 * Not transient, unlike the block in the data message, so default serialization carries the
	 * job with the message.
	 */
	private SecureRestoreJob restoreJob;

	public StartRestoreMessage() {
	}

	public StartRestoreMessage(SecureRestoreJob restoreJob) {
		this.restoreJob = restoreJob;
	}

	public SecureRestoreJob getRestoreJob() {
		return restoreJob;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "restoreJob=" + restoreJob + "]";
	}
}
