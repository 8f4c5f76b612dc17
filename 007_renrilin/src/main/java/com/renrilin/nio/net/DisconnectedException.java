package com.renrilin.nio.net;

import java.io.IOException;

/**
 * Thrown when writing to a connection that is closed.
 */
public class DisconnectedException extends IOException {
	private static final long serialVersionUID = 1L;

	public DisconnectedException(String message) {
		super(message);
	}
}
