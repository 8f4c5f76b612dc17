package com.renrilin.messaging.message;

/**
 * A message whose type alone is the content; nothing travels but the header.
 */
public abstract class EmptyMessage extends Message {
	private static final long serialVersionUID = 1370497785314315423L;

	private static final byte[] NO_BYTES = new byte[0];

	@Override
	public byte[] toBytes() {
		return NO_BYTES;
	}

	@Override
	public void fromBytes(byte[] bytes) {
	}

	@Override
	public int length() {
		return 0;
	}
}
