package com.renrilin.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps any object as an IListener. An event is handed to the target's public one-argument method
 * whose name starts with "handle" and whose parameter type is the closest match for the event's
 * class, e.g. handleFileCreatedEvent(FileCreatedEvent) before handleFileEvent(FileEvent) before
 * handleEvent(IEvent). An event no method accepts is dropped.
 */
public class Listener implements IListener {
	private static final Logger log = Logger.getLogger(Listener.class.getName());

	/** Chosen method per target class and event class; NONE when there is none. */
	private static final Map<Class<?>, Map<Class<?>, Method>> methods = new ConcurrentHashMap<Class<?>, Map<Class<?>, Method>>();

	private static final Method NONE;
	static {
		try {
			NONE = Object.class.getMethod("toString");
		} catch (NoSuchMethodException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Object target;

	public Listener(Object target) {
		this.target = target;
	}

	public void handleEvent(IEvent event) {
		Method m = findMethod(target.getClass(), event.getClass());
		if (m == null) {
			if (log.isLoggable(Level.FINEST)) {
				log.finest("No handler for " + event + " in " + target.getClass().getName());
			}
			return;
		}
		try {
			m.invoke(target, event);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			log.log(Level.WARNING, "Exception handling event " + event + " in " + target.getClass().getName() + ", " + t, t);
		} catch (IllegalAccessException e) {
			log.log(Level.WARNING, "Unable to call " + m + " for event " + event, e);
		}
	}

	static Method findMethod(Class<?> targetClass, Class<?> eventClass) {
		Map<Class<?>, Method> byEvent = methods.computeIfAbsent(targetClass, k -> new ConcurrentHashMap<Class<?>, Method>());
		Method m = byEvent.get(eventClass);
		if (m == null) {
			m = NONE;
			for (Method candidate : targetClass.getMethods()) {
				Class<?>[] params = candidate.getParameterTypes();
				if (params.length == 1 && !candidate.isBridge() && candidate.getName().startsWith("handle") && params[0].isAssignableFrom(eventClass)
						&& (m == NONE || m.getParameterTypes()[0].isAssignableFrom(params[0]))) {
					m = candidate;
				}
			}
			if (m != NONE) {
				try {
					m.setAccessible(true); // targets may be non public (inner) classes
				} catch (RuntimeException e) {
					log.finest("Unable to make accessible: " + m);
				}
			}
			byEvent.put(eventClass, m);
		}
		return m == NONE ? null : m;
	}

	@Override
	public String toString() {
		return "Listener[" + target.getClass().getName() + "]";
	}
}
