package com.renrilin.messaging;

import com.renrilin.exception.DebugException;

/**
 * A message could not be sent or handled.
 */
public class MessageException extends DebugException {
	private static final long serialVersionUID = -2371546378118539231L;

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
