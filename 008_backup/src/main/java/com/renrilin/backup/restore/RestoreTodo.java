package com.renrilin.backup.restore;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.SecureFileVersion;

/**
 * A file version waiting in a restore queue, with the handler (of the kind that saved it) that will
 * restore it.
 */
public class RestoreTodo {
	private final SecureFileVersion fileVersion;
	private final IBackupHandler backupHandler;

	public RestoreTodo(SecureFileVersion fileVersion, IBackupHandler backupHandler) {
		this.fileVersion = fileVersion;
		this.backupHandler = backupHandler;
	}

	public SecureFileVersion getFileVersion() {
		return fileVersion;
	}

	public IBackupHandler getBackupHandler() {
		return backupHandler;
	}

	@Override
	public String toString() {
		return "RestoreTodo[" + fileVersion + ", handler=" + backupHandler + "]";
	}
}
