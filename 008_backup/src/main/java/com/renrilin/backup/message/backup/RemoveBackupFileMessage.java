/*
 * Pairs a FileId with a long timestamp in a message of the IBackupSourceMessage kind, asking for
 * that file to be removed; both values are fixed at construction.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.message.Message;

/**
 * Removes a file and its history from the archive.
 */
public class RemoveBackupFileMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 313699012398862609L;

	private FileId fileId;
	/**
	 * Kept as given; nothing here checks its range or unit, and the no-argument constructor leaves
	 * it 0.
	 */
	private long timestamp;

	public RemoveBackupFileMessage() {
	}

	public RemoveBackupFileMessage(FileId fileId, long timestamp) {
		this.fileId = fileId;
		this.timestamp = timestamp;
	}

	public FileId getFileId() {
		return fileId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "fileId=" + fileId + ", " + "timestamp=" + timestamp + "]";
	}
}
