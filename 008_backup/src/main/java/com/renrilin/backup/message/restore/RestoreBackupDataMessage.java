/*
 * Carries one restored block between the two sides. The constructor or fromBytes sets a
 * BackupData, toBytes writes its header and bytes, and length gives that same size without
 * building the array.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.messaging.message.Message;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One block of the file version being restored, sent in the same form as a saved block.
 */
public class RestoreBackupDataMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = -6216960718420932339L;

	/**
	 * Transient, so default Java serialization skips it and the block travels only through toBytes
	 * and fromBytes.
	 */
	private transient BackupData backupData;

	public RestoreBackupDataMessage() {
	}

	public RestoreBackupDataMessage(BackupData backupData) {
		this.backupData = backupData;
	}

	public BackupData getBackupData() {
		return backupData;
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
			// A buffer shorter than the header, or shorter than its stated backup length, ends up
			// here as an unchecked exception.
			throw new IllegalArgumentException("Unable to read " + getClass().getSimpleName() + ", " + e, e);
		}
	}

	@Override
	public int length() {
		// For example, a block with 1,000 backup bytes gives HEADER_LENGTH plus 1,000, and with no
		// block set it gives only the header.
		return BackupData.HEADER_LENGTH + (backupData != null ? backupData.getBackupLength() : 0);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + backupData + "]";
	}
}
