package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The message types known to one session. On the wire a type travels as the low 16 bits of its
 * remote id, so types are looked up by that short id.
 */
public class MessageFactory implements IMessageFactory {
	private static final Logger log = Logger.getLogger(MessageFactory.class.getName());

	private final Map<Long, Class<?>> types = new HashMap<Long, Class<?>>();

	private final Map<Short, Class<?>> wireTypes = new HashMap<Short, Class<?>>();

	public synchronized boolean hasType(long remoteId) {
		return types.containsKey(Long.valueOf(remoteId));
	}

	public synchronized void addType(long remoteId, Class<?> type) {
		types.put(Long.valueOf(remoteId), type);
		Class<?> old = wireTypes.put(Short.valueOf((short) remoteId), type);
		if (old != null && old != type) {
			log.warning("Wire type id " + (short) remoteId + " of " + type.getName() + " replaces " + old.getName());
		}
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
