package com.renrilin.messaging.message;

import com.renrilin.messaging.MessageSizeEstimator;

import java.util.Arrays;

/**
 * A message holding an array of serializable values, read back by index.
 */
public abstract class ObjectArrayMessage extends Message {
	private static final long serialVersionUID = -2218867446924394466L;

	private Object[] array;

	public ObjectArrayMessage() {
	}

	public ObjectArrayMessage(Object[] array) {
		this.array = array;
	}

	/**
	 * The value at the index, or null when there is no such index.
	 */
	public Object get(int index) {
		return (array != null && index >= 0 && index < array.length) ? array[index] : null;
	}

	/**
	 * The whole array.
	 */
	public Object getObject() {
		return array;
	}

	@Override
	public int length() {
		return 16 + MessageSizeEstimator.sizeOf(array);
	}

	@Override
	public String toString() {
		return super.toString() + Arrays.toString(array);
	}
}
