package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The message types known to one session. On the wire a type travels as the low 16 bits of its
 * remote id, so types are looked up by that short id.
 */
public class MessageFactory implements IMessageFactory {

	private final Map<Long, Class<?>> types = new HashMap<Long, Class<?>>();

	private final Map<Short, Class<?>> wireTypes = new HashMap<Short, Class<?>>();

	public synchronized boolean hasType(long remoteId) {
		return types.containsKey(Long.valueOf(remoteId));
	}

	public synchronized void addType(long remoteId, Class<?> type) {
		types.put(Long.valueOf(remoteId), type);
		wireTypes.put(Short.valueOf((short) remoteId), type);
	}

	public IMessage newInstance(short typeId) {
		Class<?> type;
		synchronized (this) {
			type = wireTypes.get(Short.valueOf(typeId));
		}
		if (type == null) {
			return null;
		}
		try {
			return (IMessage) type.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to create message of " + type.getName() + ", " + e, e);
		}
	}
}
