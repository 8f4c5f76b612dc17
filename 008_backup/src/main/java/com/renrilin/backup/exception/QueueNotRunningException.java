package com.renrilin.backup.exception;

import com.renrilin.io.ControlException;

/**
 * Thrown by a queue's control check once the queue has stopped, so long work on its behalf aborts.
 */
public class QueueNotRunningException extends ControlException {
	private static final long serialVersionUID = 2904331587716839010L;

	public QueueNotRunningException(String message) {
		super(message);
	}
}
