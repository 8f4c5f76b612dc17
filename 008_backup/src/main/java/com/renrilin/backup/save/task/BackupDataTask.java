package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * A new block to compress, encrypt and send; its source bytes wait in shared memory, which the
 * handler frees once done with them.
 */
public class BackupDataTask extends Task {
	private final IBackupHandler backupHandler;
	private final SharedMemoryBuffer sharedMem;
	private final SourceBlock sourceBlock;
	private final boolean specialData;

	public BackupDataTask(IBackupHandler backupHandler, FileTodo fileTodo, SharedMemoryBuffer sharedMem,
			SourceBlock sourceBlock, boolean specialData) {
		super(fileTodo);
		this.backupHandler = backupHandler;
		this.sharedMem = sharedMem;
		this.sourceBlock = sourceBlock;
		this.specialData = specialData;
	}

	public IBackupHandler getBackupHandler() {
		return backupHandler;
	}

	public SharedMemoryBuffer getSharedMem() {
		return sharedMem;
	}

	public SourceBlock getSourceBlock() {
		return sourceBlock;
	}

	/** Metadata or a symlink's target rather than file contents; kept out of the stats. */
	public boolean isSpecialData() {
		return specialData;
	}

	@Override
	public String toString() {
		return "BackupDataTask[" + sourceBlock + ", special=" + specialData + ", " + getFileTodo() + "]";
	}
}
