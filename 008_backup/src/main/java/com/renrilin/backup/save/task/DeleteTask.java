package com.renrilin.backup.save.task;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

/**
 * Marks a file deleted; the todo's last version is the one marked deleted.
 */
public class DeleteTask extends FileVersionTask {

	public DeleteTask(FileTodo fileTodo) {
		super(fileTodo, new FileVersion(fileTodo.getBackupFile(), fileTodo.getLastVersion()));
	}
}
