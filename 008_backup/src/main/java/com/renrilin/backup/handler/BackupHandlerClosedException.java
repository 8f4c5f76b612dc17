package com.renrilin.backup.handler;

import java.io.IOException;

/**
 * Thrown when a handler is used after its environment was closed.
 */
public class BackupHandlerClosedException extends IOException {
	private static final long serialVersionUID = 6095839567046420325L;

	public BackupHandlerClosedException() {
		super("Backup handler is closed");
	}
}
