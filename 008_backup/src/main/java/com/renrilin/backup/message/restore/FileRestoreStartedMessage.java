/*
 * Announces one file version of a restore in a message of the IBackupTargetMessage kind: which
 * SecureFileVersion, the id of the handler that restores it, how many block messages follow and
 * its RestoreMetadata. All four values are fixed at construction and read back through getters.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.messaging.message.Message;

/**
 * A file version of the restore follows in numBlocks RestoreBackupDataMessages, to be restored by the given handler.
 */
public class FileRestoreStartedMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 2066975527413206850L;

	private SecureFileVersion fileVersion;
	/**
	 * A short, so handler ids range from -32768 to 32767; the no-argument constructor leaves it 0.
	 */
	private short handlerId;
	/**
	 * Count of the data messages that follow for this version; an int, with no check here that it
	 * is positive.
	 */
	private int numBlocks;
	private RestoreMetadata restoreMetadata;

	public FileRestoreStartedMessage() {
	}

	public FileRestoreStartedMessage(SecureFileVersion fileVersion, short handlerId, int numBlocks, RestoreMetadata restoreMetadata) {
		this.fileVersion = fileVersion;
		this.handlerId = handlerId;
		this.numBlocks = numBlocks;
		this.restoreMetadata = restoreMetadata;
	}

	public SecureFileVersion getFileVersion() {
		return fileVersion;
	}

	public short getHandlerId() {
		return handlerId;
	}

	public int getNumBlocks() {
		return numBlocks;
	}

	public RestoreMetadata getRestoreMetadata() {
		return restoreMetadata;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "fileVersion=" + fileVersion + ", " + "handlerId=" + handlerId + ", " + "numBlocks=" + numBlocks + ", " + "restoreMetadata=" + restoreMetadata + "]";
	}
}
