package com.renrilin.exception;

/**
 * RuntimeException whose message may hold "{}" placeholders filled from the data values; leftover values are
 * appended to the message.
 */
public class DebugRuntimeException extends RuntimeException implements IDebugException {
	private static final long serialVersionUID = 1L;

	private final Object[] data;
	private boolean sendNow;

	public DebugRuntimeException(String message, Object... data) {
		super(DebugMessage.format(message, data));
		this.data = data;
	}

	public DebugRuntimeException(String message, Throwable cause, Object... data) {
		super(DebugMessage.format(message, data), cause);
		this.data = data;
	}

	public Object[] getData() {
		return data;
	}

	public boolean isSendNow() {
		return sendNow;
	}

	public DebugRuntimeException setSendNow(boolean sendNow) {
		this.sendNow = sendNow;
		return this;
	}
}
