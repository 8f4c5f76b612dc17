package com.renrilin.backup.event;

/**
 * A worker of the engine ran out of memory; carries the error and where it happened.
 */
public class OutOfMemoryEvent extends ABackupEvent {
	private static final long serialVersionUID = -1987226329880427355L;

	private final OutOfMemoryError outOfMemoryError;
	private final String message;

	public OutOfMemoryEvent(Object source, OutOfMemoryError outOfMemoryError, String message) {
		super(source);
		this.outOfMemoryError = outOfMemoryError;
		this.message = message;
	}

	public OutOfMemoryError getOutOfMemoryError() {
		return outOfMemoryError;
	}

	public String getMessage() {
		return message;
	}
}
