/*
 * Gathers the target's manifest figures into one message of the IBackupSourceMessage kind: a
 * transaction checksum, the last block number, a properties checksum, the time the paths last
 * changed and whether the source is selected for backup. The receiver compares them with its own
 * figures, and its findings are the kind ValidateManifestResultMessage holds.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.message.Message;

/**
 * The target's manifest figures, for the source to compare with its own.
 */
public class ValidateManifestMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 1644320991923418056L;

	private MD5Value txChecksum;
	private long lastBlockNum;
	private MD5Value propertiesChecksum;
	private long pathsLastModified;
	private boolean selectedForBackup;

	/**
	 * None of the five fields is checked anywhere here; this constructor leaves both checksums
	 * null, both longs 0 and the flag false.
	 */
	public ValidateManifestMessage() {
	}

	public ValidateManifestMessage(MD5Value txChecksum, long lastBlockNum, MD5Value propertiesChecksum, long pathsLastModified, boolean selectedForBackup) {
		this.txChecksum = txChecksum;
		this.lastBlockNum = lastBlockNum;
		this.propertiesChecksum = propertiesChecksum;
		this.pathsLastModified = pathsLastModified;
		this.selectedForBackup = selectedForBackup;
	}

	public MD5Value getTxChecksum() {
		return txChecksum;
	}

	public long getLastBlockNum() {
		return lastBlockNum;
	}

	public MD5Value getPropertiesChecksum() {
		return propertiesChecksum;
	}

	public long getPathsLastModified() {
		return pathsLastModified;
	}

	public boolean isSelectedForBackup() {
		return selectedForBackup;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "txChecksum=" + txChecksum + ", " + "lastBlockNum=" + lastBlockNum + ", " + "propertiesChecksum=" + propertiesChecksum + ", " + "pathsLastModified=" + pathsLastModified + ", " + "selectedForBackup=" + selectedForBackup + "]";
	}
}
