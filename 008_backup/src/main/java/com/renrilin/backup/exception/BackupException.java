package com.renrilin.backup.exception;

/**
 * A backup entity could not be created or used.
 */
public class BackupException extends Exception {
	private static final long serialVersionUID = -4105538346826302871L;

	public BackupException(String message) {
		super(message);
	}

	public BackupException(String message, Throwable cause) {
		super(message, cause);
	}
}
