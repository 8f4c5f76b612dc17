/*
 * Reports, in a message of the IBackupTargetMessage kind, the one SecureFileVersion of a restore
 * that could not be sent; the version is set at construction and read back unchanged.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The source could not send a file version of the restore.
 */
public class FileRestoreFailedMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 698249396116749374L;

	private SecureFileVersion fileVersion;

	/**
	 * Leaves fileVersion null, so such a message names no failed version.
	 */
	public FileRestoreFailedMessage() {
	}

	public FileRestoreFailedMessage(SecureFileVersion fileVersion) {
		this.fileVersion = fileVersion;
	}

	public SecureFileVersion getFileVersion() {
		return fileVersion;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "fileVersion=" + fileVersion + "]";
	}
}
