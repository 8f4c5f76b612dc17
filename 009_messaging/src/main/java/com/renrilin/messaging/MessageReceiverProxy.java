/*
 * Routes each incoming message to a receiveMessage overload of a target, found by reflection. A
 * response whose request id has a context in its session gets that context, and may go to the
 * context's receiver or proxy target instead. dispatch gets the overload from findMethod, which
 * scans once per target class and message class and caches the result in a static map shared by
 * every proxy.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IResponseMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each message to the receiveMessage(T) method of a target object whose parameter type is the
 * most specific match for the message's class. A response to a request sent with its own receiver
 * (see Session.sendRequest) goes to that receiver instead of the target.
 */
public class MessageReceiverProxy implements IMessageReceiver {
	private static final Logger log = Logger.getLogger(MessageReceiverProxy.class.getName());

	private static final String METHOD_NAME = "receiveMessage";

	/**
	 * Chosen methods, per target class and message class. A missing method is kept as NONE.
	 */
	private static final Map<Class<?>, Map<Class<?>, Method>> methods = new ConcurrentHashMap<Class<?>, Map<Class<?>, Method>>();

	/**
	 * Marks a cached miss, since ConcurrentHashMap cannot hold null values; it is only compared by
	 * identity, never invoked.
	 */
	private static final Method NONE;
	static {
		try {
			NONE = Object.class.getMethod("toString");
		} catch (NoSuchMethodException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Object target;

	public MessageReceiverProxy() {
	}

	public MessageReceiverProxy(Object target) {
		this.target = target;
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void receiveMessage(IMessage message) {
		Object receiver = target;
		if (message instanceof IResponseMessage) {
			Session session = message.getSession();
			long requestId = ((IResponseMessage) message).getRequestId();
			Session.MessageContext ctx = session != null ? session.getMessageContext(requestId) : null;
			if (ctx != null) {
				// Removed on the first matching response, so a later response with the same id
				// finds no context and goes to the default target.
				session.remove(Long.valueOf(requestId));
				((IResponseMessage) message).setContext(ctx.getContext());
				// An explicit receiver takes the message directly and skips reflection; failing
				// that, a proxy target replaces this proxy's own target.
				if (ctx.getMessageReceiver() != null) {
					ctx.getMessageReceiver().receiveMessage(message);
					return;
				}
				if (ctx.getMessageReceiverProxyTarget() != null) {
					receiver = ctx.getMessageReceiverProxyTarget();
				}
			}
		}
		if (receiver == null) {
			log.warning("No target to receive message=" + message);
			return;
		}
		dispatch(receiver, message);
	}

	/**
	 * Calls receiver.receiveMessage(message) on the best matching overload.
	 */
	public static void dispatch(Object receiver, IMessage message) {
		Method m = findMethod(receiver.getClass(), message.getClass());
		if (m == null) {
			log.warning("No receiveMessage method on " + receiver.getClass().getName() + " for message=" + message);
			return;
		}
		try {
			// A handler's exception is logged and not passed back to the caller.
			m.invoke(receiver, message);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			log.log(Level.WARNING, "Exception receiving message=" + message + " in " + receiver.getClass().getName()
					+ ", " + cause, cause);
		} catch (IllegalAccessException e) {
			log.log(Level.WARNING, "Unable to call " + m + ", " + e, e);
		}
	}

	private static Method findMethod(Class<?> targetType, Class<?> messageType) {
		Map<Class<?>, Method> byMessage = methods.get(targetType);
		if (byMessage == null) {
			byMessage = new ConcurrentHashMap<Class<?>, Method>();
			methods.put(targetType, byMessage);
		}
		Method found = byMessage.get(messageType);
		if (found == null) {
			found = NONE;
			for (Method m : targetType.getMethods()) {
				Class<?>[] params = m.getParameterTypes();
				// Only methods with one parameter that accepts the message class qualify.
				if (!m.getName().equals(METHOD_NAME) || params.length != 1 || !params[0].isAssignableFrom(messageType)) {
					continue;
				}
				// A later candidate wins when its parameter is a subtype of the current one, e.g.
				// for a RequestMessage subclass with overloads taking IMessage and RequestMessage,
				// RequestMessage is kept in either order; between unrelated types the first
				// returned stays.
				if (found == NONE || found.getParameterTypes()[0].isAssignableFrom(params[0])) {
					found = m;
				}
			}
			if (found != NONE) {
				// Lets public methods of a non-public target class be invoked.
				found.setAccessible(true);
			}
			byMessage.put(messageType, found);
		}
		return found == NONE ? null : found;
	}
}
