package com.renrilin.messaging.ui;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for UI clients on a location. The messages of every client go to the server receiver;
 * replies go back on the request's session, and broadcasts go to every client that takes the
 * message's type.
 */
public class UIServer {
	private static final Logger log = Logger.getLogger(UIServer.class.getName());

	private final IMessageProvider provider;

	private final boolean ownProvider;

	private final IServerReceiver receiver;

	private final ILocation location;

	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();

	private final ISessionListener listener = new ServerSessionListener();

	private final IMessageReceiver uiSessionReceiver = new UISessionReceiver();

	/**
	 * @param provider
	 *            the provider to listen with; null for one of its own, stopped with the server
	 * @param receiver
	 *            null when this server is itself the receiver
	 */
	public UIServer(IMessageProvider provider, IServerReceiver receiver, ILocation location) {
		this.ownProvider = provider == null;
		this.provider = provider != null ? provider : newProvider("UIServer");
		if (receiver == null && this instanceof IServerReceiver) {
			receiver = (IServerReceiver) this;
		}
		this.receiver = receiver;
		this.location = location;
	}

	private static MessageProvider newProvider(String name) {
		MessageProviderOptions options = new MessageProviderOptions();
		options.name = name;
		return new MessageProvider(options);
	}

	public ILocation getLocation() {
		return location;
	}

	public IMessageProvider getMessageProvider() {
		return provider;
	}

	public void start() throws IOException {
		provider.start();
		provider.openLocalSession(listener, location);
	}

	public void stop() {
		provider.closeLocal(location);
		for (Session s : sessions) {
			s.close();
		}
		if (ownProvider) {
			provider.stop();
		}
	}

	/**
	 * The sessions of the connected clients.
	 */
	public List<Session> getSessions() {
		return sessions;
	}

	/**
	 * @return true if any client is connected
	 */
	public boolean isSession() {
		return !sessions.isEmpty();
	}

	/**
	 * @return the client session with that id, or null
	 */
	public Session getSession(long sessionId) {
		for (Session s : sessions) {
			if (s.getSessionId() == sessionId) {
				return s;
			}
		}
		return null;
	}

	/**
	 * @return true if a client with this application code is connected
	 */
	public boolean isConnected(String appCode) {
		for (Session s : sessions) {
			if (!s.isClosed() && appCode != null && appCode.equals(s.get(UISession.Property.APP_CODE))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the message to every client whose message type the message is of, but those that take
	 * no broadcasts.
	 */
	public void sendBroadcast(IMessage message) {
		for (Session s : sessions) {
			Class<?> type = (Class<?>) s.get(UISession.Property.MESSAGE_TYPE_KEY);
			if (type != null && type.isInstance(message) && !s.isClosed()
					&& s.get(UISession.Property.NO_BROADCAST) == null) {
				send(s, message);
			}
		}
	}

	/**
	 * Sends the message on the session of the request, or to every client when there is no
	 * request.
	 */
	public void sendMessage(IMessage request, IMessage message) {
		if (request == null || request.getSession() == null) {
			sendBroadcast(message);
		} else {
			send(request.getSession(), message);
		}
	}

	/**
	 * Sends the message to the client of that session id, if it is still connected.
	 */
	public void sendMessage(long sessionId, IMessage message) {
		Session s = getSession(sessionId);
		if (s != null) {
			send(s, message);
		} else {
			log.fine("No UI session " + sessionId + " for " + message);
		}
	}

	/**
	 * Like sendMessage, tagging a response with the id of the request it answers.
	 */
	public void sendResponse(IMessage request, IMessage response) {
		if (request instanceof IRequestMessage && response instanceof IResponseMessage) {
			((IResponseMessage) response).setRequestId(((IRequestMessage) request).getRequestId());
		}
		sendMessage(request, response);
	}

	private void send(Session session, IMessage message) {
		try {
			session.sendMessage(message);
		} catch (MessageException e) {
			log.log(Level.WARNING, "Unable to send " + message + " to " + session + ", " + e);
		}
	}

	/**
	 * A client connected: its messages go to the receiver, and its UISession message is kept.
	 */
	protected void inboundSessionCreated(Session session) {
		session.setMessageReceiver(new MessageReceiverProxy(receiver), IMessage.class);
		session.setMessageReceiver(uiSessionReceiver, UISession.class);
	}

	protected void sessionEnded(Session session) {
		sessions.remove(session);
	}

	private final class ServerSessionListener implements ISessionListener {
		public void sessionCreated(Session session) {
			inboundSessionCreated(session);
		}

		public void sessionReady(Session session) {
			sessions.add(session);
		}

		public void sessionEnded(Session session) {
			UIServer.this.sessionEnded(session);
		}
	}

	private static final class UISessionReceiver implements IMessageReceiver {
		public void receiveMessage(IMessage message) {
			UISession ui = (UISession) message;
			Session s = ui.getSession();
			if (ui.getAppCode() != null) {
				s.put(UISession.Property.APP_CODE, ui.getAppCode());
			}
			if (ui.getMessageType() != null) {
				s.put(UISession.Property.MESSAGE_TYPE_KEY, ui.getMessageType());
			}
			s.put(UISession.Property.UICLIENT_SESSION_ID, Long.valueOf(ui.getClientSessionId()));
			log.fine("UI client joined: " + ui + ", " + s);
		}
	}
}
