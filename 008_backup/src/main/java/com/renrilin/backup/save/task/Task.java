package com.renrilin.backup.save.task;

import com.renrilin.backup.save.FileTodo;

/**
 * A unit of work the backup queue's task worker does for one file todo, in the order queued.
 */
public abstract class Task {
	private final FileTodo fileTodo;

	protected Task(FileTodo fileTodo) {
		this.fileTodo = fileTodo;
	}

	public FileTodo getFileTodo() {
		return fileTodo;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + fileTodo + "]";
	}
}
