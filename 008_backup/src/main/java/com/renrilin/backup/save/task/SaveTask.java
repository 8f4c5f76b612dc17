package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.FileTodo;

/**
 * Saves a new file version once its blocks are queued; queued after the file's BackupDataTasks, so
 * it runs after they are sent. Holds the handler that cut the file until then.
 */
public class SaveTask extends FileVersionTask {
	private IBackupHandler handler;
	private final VersionData versionData;

	public SaveTask(IBackupHandler handler, FileTodo fileTodo, FileVersion fileVersion, VersionData versionData) {
		super(fileTodo, fileVersion);
		this.handler = handler;
		this.versionData = versionData;
	}

	public VersionData getVersionData() {
		return versionData;
	}

	public IBackupHandler getHandler() {
		return handler;
	}

	public synchronized void closeHandler() {
		if (handler != null) {
			handler.close();
			handler = null;
		}
	}
}
