/*
 * Keeps running counts for one scanned path: files, directories and symlinks, the byte total of
 * files, an ignored count and the last scan time. Counters rise from file stats during a scan and
 * fall from backup-file records on delete, and reset zeros them all without touching path,
 * directory or alias.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;
import java.util.Date;

/**
 * ScanPath provides per-path statistics on scanned files.
 *
 */
public final class ScanPath implements Serializable {
	private static final long serialVersionUID = -1299726463391454653L;

	private final String path;
	private final boolean directory;
	private final boolean alias;

	private int numFiles;
	private int numDirectories;
	private int numSymlinks;
	private int numIgnored;

	private long totalSize;
	/**
	 * Zero means not scanned; any positive value, in milliseconds, marks the path as scanned and
	 * is shown as a Date by toString.
	 */
	private long lastScanDate;

	public ScanPath(String path, boolean directory, boolean alias) {
		this.path = path;
		this.directory = directory;
		this.alias = alias;
	}

	public void reset() {
		numFiles = 0;
		numDirectories = 0;
		numSymlinks = 0;
		numIgnored = 0;
		totalSize = 0;
		lastScanDate = 0;
	}

	public boolean isScanned() {
		return lastScanDate > 0;
	}

	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isAlias() {
		return alias;
	}

	public int getNumFiles() {
		return numFiles;
	}

	/**
	 * Counts files, directories and symlinks but not ignored entries; with 3 files, 2 directories
	 * and 1 symlink this returns 6.
	 */
	public int getTotalFiles() {
		return numFiles + numDirectories + numSymlinks;
	}

	/**
	 * Only regular files add to totalSize; an entry that is none of the three kinds changes
	 * nothing.
	 */
	public void incrementStats(FileStat fileStat) {
		if (fileStat.isFile()) {
			numFiles++;
			totalSize += fileStat.length();
		} else if (fileStat.isDirectory()) {
			numDirectories++;
		} else if (fileStat.isSymlink()) {
			numSymlinks++;
		}
	}

	/**
	 * Subtracts the caller-given length rather than a stat, so it must match what was added for
	 * the file or totalSize drifts.
	 */
	public void decrementStats(BackupFile backupFile, long length) {
		if (backupFile.isFile()) {
			numFiles--;
			totalSize -= length;
		} else if (backupFile.isDirectory()) {
			numDirectories--;
		} else if (backupFile.isSymlink()) {
			numSymlinks--;
		}
	}

	public int getNumDirectories() {
		return numDirectories;
	}

	public int getNumSymlinks() {
		return numSymlinks;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public int getNumIgnored() {
		return numIgnored;
	}

	public void incrementNumIgnored() {
		numIgnored++;
	}

	public long getLastScanDate() {
		return lastScanDate;
	}

	public void setLastScanDate(long lastScanDate) {
		this.lastScanDate = lastScanDate;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ScanPath[");
		buffer.append("path = ").append(path);
		buffer.append(", directory = ").append(directory);
		if (alias) {
			buffer.append(", alias = ").append(alias);
		}
		buffer.append(", numFiles = ").append(numFiles);
		buffer.append(", numDirectories = ").append(numDirectories);
		buffer.append(", numSymlinks = ").append(numSymlinks);
		buffer.append(", numIgnored = ").append(numIgnored);
		buffer.append(", totalSize = ").append(totalSize);
		buffer.append(", lastScanDate = ").append(lastScanDate > 0 ? "" + new Date(lastScanDate): lastScanDate);
		buffer.append("]");
		return buffer.toString();
	}
}
