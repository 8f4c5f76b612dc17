package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ScanStats provides tracking and summation capability for interested parties in the scanning process.
 *
 */
public final class ScanStats implements Serializable {
	private static final long serialVersionUID = -9207097490925370915L;
	private static final Logger log = Logger.getLogger(ScanStats.class.getName());

	/**
	 * Transient, so it is not part of the saved state. getInstance sets it on both loaded and new
	 * instances.
	 */
	private transient String storageFile;

	/**
	 * Points at an entry of scanPaths. Java serialization keeps the shared reference within one
	 * stream, so after loading it is still the same object as the map entry.
	 */
	private ScanPath curScanPath;
	private final Map<String, ScanPath> scanPaths = new HashMap<String, ScanPath>();

	private long lastCompletedScanDate;
	private long scanDurationInMs;

	private boolean checkForDeletes;

	/**
	 * Instances come only from getInstance, which guarantees storageFile is set.
	 */
	private ScanStats() {}

	public boolean isCheckForDeletes() {
		return checkForDeletes;
	}

	public void setCheckForDeletes(boolean check) {
		this.checkForDeletes = check;
	}

	public ScanPath getCurScanPath() {
		return curScanPath;
	}

	public void setCurScanPath(String safePath) {
		// A path with no registered ScanPath yields null. Scan increments and ignored counts are
		// then dropped until a known path is set.
		curScanPath = safePath != null ? getScanPath(safePath): null;
	}

	/**
	 * @return Total number of files (not directories) processed.
	 */
	public synchronized int getNumFiles() {
		int numFiles = 0;

		for (ScanPath scanPath : scanPaths.values()) {
			numFiles += scanPath.getNumFiles();
		}

		return numFiles;
	}

	/**
	 * @return Total number of files (including directories) processed.
	 */
	public synchronized int getTotalFiles() {
		int totalFiles = 0;

		for (ScanPath scanPath : scanPaths.values()) {
			totalFiles += scanPath.getTotalFiles();
		}

		return totalFiles;
	}

	/**
	 * @return Total number of directories processed.
	 */
	public synchronized int getNumDirectories() {
		int numDirs = 0;

		for (ScanPath scanPath : scanPaths.values()) {
			numDirs += scanPath.getNumDirectories();
		}

		return numDirs;
	}

	public synchronized int getNumIgnored() {
		int numIgnored = 0;

		for (ScanPath scanPath : scanPaths.values()) {
			numIgnored += scanPath.getNumIgnored();
		}

		return numIgnored;
	}

	public synchronized long getTotalSize() {
		long totalSize = 0;

		for (ScanPath scanPath : scanPaths.values()) {
			totalSize += scanPath.getTotalSize();
		}

		return totalSize;
	}

	public synchronized Collection<ScanPath> getScanPaths() {
		// Returns a copy, so callers can iterate without holding the lock. The ScanPath objects
		// themselves are shared.
		return new ArrayList<ScanPath>(scanPaths.values());
	}

	/**
	 * Find the ScanPath represented by safePath.
	 *
	 * @param safePath The path to a ScanPath we are interested in.
	 * @return the ScanPath matching safePath exactly, otherwise the ScanPath that is the ancestor of safePath.
	 */
	public synchronized ScanPath findScanPath(String safePath) {
		// An exact match wins. Otherwise the first registered path that is a prefix is used. With
		// several matching roots, the one returned depends on HashMap iteration order.
		ScanPath curScanPath = getScanPath(safePath);

		if (curScanPath == null) {
			for (ScanPath topScanPath : scanPaths.values()) {
				String topPath = topScanPath.getPath();
				if (isParent(topPath, safePath)) {
					curScanPath = topScanPath;
					break;
				}
			}
		}

		return curScanPath;
	}

	/**
	 * Prefix test on a path boundary. "/a" is a parent of "/a/b", but not of "/ab" nor of "/a"
	 * itself, which the exact lookup already covers.
	 */
	private static boolean isParent(String parent, String child) {
		return (child.length() > parent.length() && child.startsWith(parent)
				&& (parent.endsWith("/") || parent.endsWith(File.separator)
						|| child.charAt(parent.length()) == '/' || child.charAt(parent.length()) == File.separatorChar));
	}

	/**
	 * @return the ScanPath (if it exists) associated with the provided safePath, exactly.
	 */
	public synchronized ScanPath getScanPath(String safePath) {
		return scanPaths.get(safePath);
	}

	/**
	 * Add a new ScanPath that we are interested in.
	 *
	 * @param scanPath
	 */
	public synchronized void addScanPath(ScanPath scanPath) {
		scanPaths.put(scanPath.getPath(), scanPath);
	}

	/**
	 * Synchronized so the synchronized methods cannot change the map while it is being written.
	 */
	private synchronized void writeObject(ObjectOutputStream outputStream) throws IOException {
		outputStream.defaultWriteObject();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append("curScanPath = ").append(curScanPath);
		buffer.append(", scanPaths = ").append(scanPaths);
		buffer.append(", checkForDeletes=").append(checkForDeletes);
		buffer.append(" ]");

		return buffer.toString();
	}

	/* *********************
	 *  Scan Information
	 * ********************* */

	public void setLastScanDate(long lastScanDate) {
		if (curScanPath != null)
			curScanPath.setLastScanDate(lastScanDate);
	}

	/**
	 * Increment stats relevant to a file or directory scan. This will increment stats related to the total number of
	 * scanned files or directories (files only) and currently the size of those files.
	 *
	 * Increment stats on the current scanning path (if scan) or the associated ScanPath (!scan).
	 */
	public void incrementStats(FileStat fileStat, boolean scan) {
		ScanPath cur = null;
		// A scan counts against the current path without a lookup. Otherwise the owning root is
		// looked up. No match means nothing is counted.
		if (scan) {
			cur = curScanPath;
		} else {
			cur = findScanPath(fileStat.getSafePath());
		}
		if (cur != null)
			cur.incrementStats(fileStat);
	}

	/**
	 * Decrement stats relevant to a file postDelete. This will decrement stats related to the total number of scanned
	 * files or directories (files only) and currently the given length of the postDeleted file.
	 */
	public void decrementStats(BackupFile backupFile, long length) {
		// Looked up by source path. If no registered root matches, the decrement is skipped.
		ScanPath cur = findScanPath(backupFile.getSourcePath());
		if (cur != null) {
			cur.decrementStats(backupFile, length);
		}
	}

	public void incrementNumIgnored() {
		if (curScanPath != null)
			curScanPath.incrementNumIgnored();
	}

	public long getLastCompletedScanDate() {
		return lastCompletedScanDate;
	}

	public void setLastCompletedScanDate(long lastCompletedScanDate) {
		this.lastCompletedScanDate = lastCompletedScanDate;
	}

	public long getScanDurationInMs() {
		return scanDurationInMs;
	}

	public void setScanDurationInMs(long scanDurationInMs) {
		this.scanDurationInMs = scanDurationInMs;
	}

	/**
	 * Clears the statistics from the last completed scan.
	 */
	public void clearLastScan() {
		// Registered ScanPaths and their counters are kept. Only the current path and last-scan
		// values are reset.
		curScanPath = null;
		lastCompletedScanDate = 0;
		scanDurationInMs = 0;
	}

	/**
	 * Clears the current and last scan stats and saves them to disk.
	 */
	public void clearAndSave() {
		this.clearLastScan();
		// Cleared before save() so the stored file holds the empty state.
		synchronized (this) {
			scanPaths.clear();
		}
		save();
	}

	/**
	 * Failures are only logged, so callers never learn that saving failed.
	 */
	public void save() {
		try {
			FileUtility.writeBytes(storageFile, Serializer.serialize(this));
		} catch (Exception e) {
			log.log(Level.WARNING, "Exception saving ScanStats! " + e, e);
		}
	}

	/**
	 * A missing file, or one that cannot be read or cast, gives a new empty instance instead of an
	 * error.
	 */
	public static ScanStats getInstance(final String storageFile) {
		ScanStats cur = null;
		File file = new File(storageFile);
		if (file.exists()) {
			try {
				cur = (ScanStats) Serializer.unserialize(FileUtility.readBytes(storageFile));
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception loading ScanStats...using new one! " + e, e);
			}
		}

		if (cur == null)
			cur = new ScanStats();

		cur.storageFile = storageFile;

		return cur;
	}
}
