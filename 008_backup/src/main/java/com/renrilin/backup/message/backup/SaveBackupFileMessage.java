/*
 * Bundles a SecureFileVersion with its VersionData, the block list of that version, into one
 * message of the IBackupSourceMessage kind so both arrive together; the two fields are set only by
 * the constructor.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * A new version of a file, with the list of its blocks, to save in the archive.
 */
public class SaveBackupFileMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 1913732163773127800L;

	private SecureFileVersion fileVersion;
	private VersionData versionData;

	public SaveBackupFileMessage() {
	}

	/**
	 * Stores both references as passed, with no copy and no null check.
	 */
	public SaveBackupFileMessage(SecureFileVersion fileVersion, VersionData versionData) {
		this.fileVersion = fileVersion;
		this.versionData = versionData;
	}

	public SecureFileVersion getFileVersion() {
		return fileVersion;
	}

	public VersionData getVersionData() {
		return versionData;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "fileVersion=" + fileVersion + ", " + "versionData=" + versionData + "]";
	}
}
