package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One stored block (compressed and/or encrypted bytes with its checksums) to save in the archive.
 * A block in shared memory already holds its wire form (header and bytes) and is sent from there;
 * the messaging layer frees it once handled.
 */
public class SaveBackupDataMessage extends Message implements IBackupSourceMessage, ISharedMemoryMessage {
	private static final long serialVersionUID = 2998787331318411525L;

	private transient BackupData backupData;

	public SaveBackupDataMessage() {
	}

	public SaveBackupDataMessage(BackupData backupData) {
		this.backupData = backupData;
	}

	public BackupData getBackupData() {
		return backupData;
	}

	/**
	 * The shared memory the block sits in; null for a block that is not in shared memory.
	 */
	public SharedMemoryBuffer getSharedMemoryBuffer() {
		return (backupData instanceof SharedMemoryBackupData) ? ((SharedMemoryBackupData) backupData)
				.getSharedMemoryBuffer() : null;
	}

	@Override
	public byte[] toBytes() {
		return backupData.toBytes();
	}

	@Override
	public void fromBytes(byte[] bytes) {
		try {
			backupData = BackupData.fromBytes(ByteBuffer.wrap(bytes));
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to read " + getClass().getSimpleName() + ", " + e, e);
		}
	}

	@Override
	public int length() {
		return BackupData.HEADER_LENGTH + (backupData != null ? backupData.getBackupLength() : 0);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + backupData + "]";
	}
}
