package com.renrilin.exception;

/**
 * Exception whose message may hold "{}" placeholders filled from the data values; leftover values are
 * appended to the message.
 */
public class DebugException extends Exception implements IDebugException {
	private static final long serialVersionUID = 1L;

	private final Object[] data;
	private boolean sendNow;

	public DebugException(String message, Object... data) {
		super(DebugMessage.format(message, data));
		this.data = data;
	}

	public DebugException(String message, Throwable cause, Object... data) {
		super(DebugMessage.format(message, data), cause);
		this.data = data;
	}

	public Object[] getData() {
		return data;
	}

	public boolean isSendNow() {
		return sendNow;
	}

	public DebugException setSendNow(boolean sendNow) {
		this.sendNow = sendNow;
		return this;
	}
}
