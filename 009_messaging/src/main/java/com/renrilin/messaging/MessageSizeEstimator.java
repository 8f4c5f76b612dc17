/*
 * Estimates a size by testing the value's type in a fixed order, so an IMessageItem or IMessage
 * reports its own estimate, and recursing into collections, maps and object arrays.
 */
package com.renrilin.messaging;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Rough sizes in bytes of the values messages carry, used to bound queued data.
 */
public final class MessageSizeEstimator {

	/**
	 * The size assumed for a value of a type this class does not know.
	 */
	public static final int DEFAULT_SIZE = 64;

	private MessageSizeEstimator() {
	}

	public static int sizeOf(Object o) {
		if (o == null) {
			return 4;
		}
		if (o instanceof IMessageItem) {
			return ((IMessageItem) o).getMessageItemSizeEstimate();
		}
		if (o instanceof String) {
			// Two bytes per char plus 8, e.g. "abc" gives 14.
			return 8 + 2 * ((String) o).length();
		}
		if (o instanceof Boolean || o instanceof Byte) {
			return 1;
		}
		if (o instanceof Character || o instanceof Short) {
			return 2;
		}
		if (o instanceof Integer || o instanceof Float) {
			return 4;
		}
		if (o instanceof Long || o instanceof Double) {
			return 8;
		}
		if (o instanceof byte[]) {
			return ((byte[]) o).length;
		}
		if (o instanceof IMessage) {
			return ((IMessage) o).length();
		}
		// A container adds 16 to its elements' sum, e.g. a list of "a" and 5 gives 16 + 10 + 4 =
		// 30.
		if (o instanceof Collection) {
			int size = 16;
			for (Object item : (Collection<?>) o) {
				size += sizeOf(item);
			}
			return size;
		}
		if (o instanceof Map) {
			int size = 16;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				size += sizeOf(e.getKey()) + sizeOf(e.getValue());
			}
			return size;
		}
		if (o.getClass().isArray()) {
			int len = Array.getLength(o);
			// byte[] was counted exactly above; other primitive arrays assume 8 bytes per element,
			// e.g. int[10] gives 96.
			if (o.getClass().getComponentType().isPrimitive()) {
				return 16 + len * 8;
			}
			int size = 16;
			for (int i = 0; i < len; i++) {
				size += sizeOf(Array.get(o, i));
			}
			return size;
		}
		return DEFAULT_SIZE;
	}
}
