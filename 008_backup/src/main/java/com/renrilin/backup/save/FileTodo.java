package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;

/**
 * A file todo being worked on: its index plus what the backup learns about it on the way (last
 * version, file stat) and its progress through analysing and sending.
 */
public class FileTodo implements Serializable {
	private static final long serialVersionUID = -8790616981519733185L;


	private final FileTodoIndex fileTodoIndex;
	private Version lastVersion;
	/** Not sent with the stats; the length found is used instead. */
	private transient FileStat fileStat;
	private long startTime;
	private boolean doneAnalyzing;
	private boolean doneSending;
	private long numBytesAnalyzed;
	private long numBytesSent;

	public FileTodo(FileTodoIndex fileTodoIndex) {
		this.fileTodoIndex = fileTodoIndex;
	}

	public FileTodoIndex getFileTodoIndex() {
		return fileTodoIndex;
	}

	public BackupFile getBackupFile() {
		return fileTodoIndex.getBackupFile();
	}

	public Version getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(Version lastVersion) {
		this.lastVersion = lastVersion;
	}

	public FileStat getFileStat() {
		return fileStat;
	}

	public void setFileStat(FileStat fileStat) {
		this.fileStat = fileStat;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * The bytes to go through: the file's length now, else its length when found.
	 */
	public long getSourceLength() {
		return fileStat != null ? fileStat.length() : fileTodoIndex.getSourceLength();
	}

	synchronized void addBytesAnalyzed(long numBytes) {
		numBytesAnalyzed += numBytes;
	}

	synchronized void addBytesSent(long numBytes) {
		numBytesSent += numBytes;
	}

	public synchronized long getNumBytesAnalyzed() {
		return numBytesAnalyzed;
	}

	public synchronized long getNumBytesSent() {
		return numBytesSent;
	}

	public synchronized void doneAnalyzing() {
		doneAnalyzing = true;
	}

	public synchronized void doneSending() {
		doneSending = true;
	}

	public synchronized boolean isDoneAnalyzing() {
		return doneAnalyzing;
	}

	public synchronized boolean isDoneSending() {
		return doneSending;
	}

	/**
	 * Share of the file read and cut into blocks, 0 to 1.
	 */
	public synchronized double getAnalysisCompletionRatio() {
		if (doneAnalyzing) {
			return 1.0;
		}
		long len = getSourceLength();
		return len > 0 ? Math.min(1.0, (double) numBytesAnalyzed / len) : 0.0;
	}

	/**
	 * Share of the file sent (new blocks sent plus existing blocks reused), 0 to 1.
	 */
	public synchronized double getCompletionRatio() {
		if (doneSending) {
			return 1.0;
		}
		long len = getSourceLength();
		return len > 0 ? Math.min(1.0, (double) numBytesSent / len) : 0.0;
	}

	@Override
	public String toString() {
		return "FileTodo[" + fileTodoIndex + ", analyzed=" + numBytesAnalyzed + ", sent=" + numBytesSent + "]";
	}
}
