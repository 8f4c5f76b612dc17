/*
 * Defines one timestamped version of a backup file, exposing its id, kind, backup file, version
 * and byte form.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

public interface IFileVersion {
	public abstract FileId getFileId();

	public boolean isDirectory();

	public boolean isSymlink();

	public long getTimestamp();

	public IBackupFile getBackupFile();

	public Version getVersion();

	public byte[] toBytes();
}
