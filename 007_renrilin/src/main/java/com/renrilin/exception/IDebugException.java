package com.renrilin.exception;

/**
 * An exception that carries extra debug data; isSendNow asks the log handler to report it at once.
 */
public interface IDebugException {

	public boolean isSendNow();
}
