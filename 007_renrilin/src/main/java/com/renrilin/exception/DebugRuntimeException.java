package com.renrilin.exception;

import java.util.Arrays;

/**
 * RuntimeException whose message may hold "{}" placeholders filled from the data values; leftover values
 * (and any added later with addObjects) are appended to the message.
 */
public class DebugRuntimeException extends RuntimeException implements IDebugException {
	private static final long serialVersionUID = 1L;

	private Object[] data;
	private boolean sendNow;

	public DebugRuntimeException() {
		super();
	}

	public DebugRuntimeException(String message, Object... data) {
		super(message);
		this.data = data;
	}

	public DebugRuntimeException(String message, Throwable cause, Object... data) {
		super(message, cause);
		this.data = data;
	}

	@Override
	public String getMessage() {
		return DebugMessage.format(super.getMessage(), data);
	}

	public void addObjects(Object[] objects) {
		if (data == null || data.length == 0) {
			data = objects;
		} else {
			Object[] all = Arrays.copyOf(data, data.length + objects.length);
			System.arraycopy(objects, 0, all, data.length, objects.length);
			data = all;
		}
	}

	public boolean isSendNow() {
		return sendNow;
	}

	public DebugRuntimeException setSendNow(boolean sendNow) {
		this.sendNow = sendNow;
		return this;
	}
}
