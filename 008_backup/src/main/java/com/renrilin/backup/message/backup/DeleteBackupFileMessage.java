/*
 * Carries one SecureFileVersion naming the file version to mark deleted, as a message of the
 * IBackupSourceMessage kind; the version is fixed at construction and only read back afterwards.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Marks a file as deleted in the archive with the given (deleted) version.
 */
public class DeleteBackupFileMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 3909354472071966246L;

	private SecureFileVersion fileVersion;

	/**
	 * Leaves fileVersion null, which getFileVersion then returns.
	 */
	public DeleteBackupFileMessage() {
	}

	public DeleteBackupFileMessage(SecureFileVersion fileVersion) {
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
