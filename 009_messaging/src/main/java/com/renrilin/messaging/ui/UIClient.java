package com.renrilin.messaging.ui;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A UI application's connection to a UIServer. Once connected it tells the server who it is and
 * which message type it takes; messages from the server go to the client receiver, or, for the
 * response to a request sent with its own receiver, to that receiver.
 */
public class UIClient {
	private static final Logger log = Logger.getLogger(UIClient.class.getName());

	private final String appCode;

	private final IMessageProvider provider;

	private final boolean ownProvider;

	private final IClientReceiver receiver;

	private final ILocation location;

	private final ISessionListener listener = new ClientSessionListener();

	/**
	 * Class-name prefixes of the messages logged as they are sent and received; "" logs all.
	 */
	private final List<String> logCategories = new CopyOnWriteArrayList<String>();

	private Class<?> messageType;

	protected volatile Session serverSession;

	/**
	 * Set by stop(): the end of the session it closes is not reported as a disconnect.
	 */
	private volatile boolean stopping;

	public UIClient(String appCode, IClientReceiver receiver, ILocation location) {
		this(appCode, null, receiver, location);
	}

	/**
	 * @param provider
	 *            the provider to connect with; null for one of its own, stopped with the client
	 * @param receiver
	 *            null when this client is itself the receiver
	 */
	public UIClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
		this.appCode = appCode;
		this.ownProvider = provider == null;
		this.provider = provider != null ? provider : newProvider(appCode);
		if (receiver == null && this instanceof IClientReceiver) {
			receiver = (IClientReceiver) this;
		}
		this.receiver = receiver;
		this.location = location;
	}

	private static MessageProvider newProvider(String name) {
		MessageProviderOptions options = new MessageProviderOptions();
		options.name = name;
		return new MessageProvider(options);
	}

	public String getAppCode() {
		return appCode;
	}

	public ILocation getLocation() {
		return location;
	}

	public Session getServerSession() {
		return serverSession;
	}

	public boolean isConnected() {
		Session s = serverSession;
		return s != null && !s.isClosed();
	}

	/**
	 * Connects to the server. The receiver hears connected() once the session is ready, or
	 * disconnected() if it cannot be made.
	 * 
	 * @param messageType
	 *            the type of the messages this client takes from broadcasts
	 */
	public void connect(Class<?> messageType) throws IOException {
		this.messageType = messageType;
		stopping = false;
		provider.start();
		provider.openRemoteSession(listener, location);
	}

	/**
	 * An open session is first given 500 ms, so that what was just sent is written and the server
	 * takes it before the close (a close drops what either end still holds). The receiver hears no
	 * disconnected() for this stop.
	 */
	public void stop() {
		stopping = true;
		Session s = serverSession;
		if (s != null) {
			if (!s.isClosed()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			s.close();
		}
		if (ownProvider) {
			provider.stop();
		}
	}

	public void addLogCategory(String category) {
		logCategories.add(category);
	}

	private void logMessage(String what, IMessage message) {
		String name = message.getClass().getName();
		for (String category : logCategories) {
			if (name.startsWith(category)) {
				log.info(appCode + " " + what + " " + message);
				return;
			}
		}
	}

	/**
	 * @return false when not connected or the message could not be sent
	 */
	public boolean sendMessage(IMessage message) {
		Session s = serverSession;
		if (s == null || s.isClosed()) {
			log.warning("Not connected, unable to send " + message);
			return false;
		}
		try {
			logMessage("SEND", message);
			s.sendMessage(message);
			return true;
		} catch (MessageException e) {
			log.log(Level.WARNING, "Unable to send " + message + ", " + e);
			return false;
		}
	}

	public boolean sendRequest(IRequestMessage message) {
		return sendRequest(message, null);
	}

	/**
	 * The context is kept with the request; a context that is a receiver gets the response.
	 */
	public boolean sendRequest(IRequestMessage message, Object context) {
		Session s = serverSession;
		if (s == null || s.isClosed()) {
			log.warning("Not connected, unable to send " + message);
			return false;
		}
		try {
			logMessage("SEND", message);
			s.sendRequest(message, context);
			return true;
		} catch (MessageException e) {
			s.remove(Long.valueOf(message.getRequestId()));
			log.log(Level.WARNING, "Unable to send " + message + ", " + e);
			return false;
		}
	}

	/**
	 * The response goes to the receiver (its receiveMessage overloads), with the context kept.
	 */
	public boolean sendRequest(IRequestMessage message, Object receiver, Object context) {
		Session s = serverSession;
		if (s == null || s.isClosed()) {
			log.warning("Not connected, unable to send " + message);
			return false;
		}
		try {
			logMessage("SEND", message);
			s.sendRequest(message, receiver, context);
			return true;
		} catch (MessageException e) {
			s.remove(Long.valueOf(message.getRequestId()));
			log.log(Level.WARNING, "Unable to send " + message + ", " + e);
			return false;
		}
	}

	private final class ClientSessionListener implements ISessionListener {
		public void sessionCreated(Session session) {
			serverSession = session;
			final MessageReceiverProxy proxy = new MessageReceiverProxy(receiver);
			session.setMessageReceiver(new com.renrilin.messaging.IMessageReceiver() {
				public void receiveMessage(IMessage message) {
					logMessage("RECEIVED", message);
					proxy.receiveMessage(message);
				}
			}, IMessage.class);
		}

		public void sessionReady(Session session) {
			try {
				session.sendMessage(new UISession(appCode, messageType, session.getSessionId()));
			} catch (MessageException e) {
				log.log(Level.WARNING, "Unable to introduce " + appCode + " to the server, " + e);
				session.close();
				return;
			}
			if (receiver != null) {
				receiver.connected();
			}
		}

		public void sessionEnded(Session session) {
			if (serverSession == session) {
				serverSession = null;
			}
			if (receiver != null && !stopping) {
				receiver.disconnected();
			}
		}
	}
}
