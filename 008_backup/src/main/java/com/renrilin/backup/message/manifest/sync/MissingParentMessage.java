/*
 * Reports, with a sync timestamp, the file id of a child whose parent is missing and a private key
 * as raw bytes, stored in an Object array held by the superclass and read back by index.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.io.path.FileId;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Indicates that a cached BackupFile's parent is missing on the BackupTarget.
 */
public final class MissingParentMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage, ISecureMessage {
	private static final long serialVersionUID = 253561661802961823L;

	private static int CHILD_FILE_ID_INDEX = 1;
	private static int PRIVATE_KEY_INDEX = 2;

	public MissingParentMessage() {
		super();
	}

	public MissingParentMessage(long syncTimestamp, FileId childFileId, byte[] privateKey) {
		super(new Object[] { new Long(syncTimestamp), childFileId, privateKey });
	}

	public FileId getChildFileId() {
		return (FileId) super.get(CHILD_FILE_ID_INDEX);
	}

	public byte[] getPrivateKey() {
		return (byte[]) super.get(PRIVATE_KEY_INDEX);
	}

	/**
	 * The class's serialVersionUID doubles as its remote id.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}
}
