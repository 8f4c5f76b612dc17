package com.renrilin.messaging.direct;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Joins two sessions in this process, with no socket and no encryption. openLocalSession names the
 * listener of the local end; each openRemoteSession then makes a pair of sessions: what one sends,
 * the other receives, in order.
 */
public class DirectMessageProvider implements IMessageProvider {
	private static final Logger log = Logger.getLogger(DirectMessageProvider.class.getName());

	private ISessionListener localListener;

	public void start() {
	}

	public void stop() {
	}

	public synchronized void openLocalSession(ISessionListener listener) {
		this.localListener = listener;
	}

	public void openLocalSession(ISessionListener listener, ILocation location) throws IOException {
		openLocalSession(listener);
	}

	/**
	 * Makes the session pair and tells both listeners: created for both, then ready for both.
	 * 
	 * @return the remote end's session
	 */
	public Session openRemoteSession(ISessionListener listener) throws IOException {
		return openDirectSession(listener, null);
	}

	private Session openDirectSession(ISessionListener listener, Map<Object, Object> sessionData) throws IOException {
		ISessionListener local;
		synchronized (this) {
			local = this.localListener;
		}
		if (local == null) {
			throw new IOException("No local session open to connect to");
		}
		DirectMessageSender toRemote = new DirectMessageSender();
		DirectMessageSender toLocal = new DirectMessageSender();
		Session localSession = newSession(toRemote, local);
		Session remoteSession = newSession(toLocal, listener);
		localSession.setLocal(true);
		// each sender delivers to the session at the other end
		toRemote.setSession(remoteSession);
		toLocal.setSession(localSession);
		if (sessionData != null) {
			remoteSession.putAll(sessionData);
		}

		local.sessionCreated(localSession);
		listener.sessionCreated(remoteSession);
		local.sessionReady(localSession);
		listener.sessionReady(remoteSession);
		log.fine("Direct sessions opened: local=" + localSession + ", remote=" + remoteSession);
		return remoteSession;
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
		return openRemoteSession(listener);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData)
			throws IOException {
		return openRemoteSession(listener, location, null, sessionData);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location, ILocation bindLocation,
			Map<Object, Object> sessionData) throws IOException {
		return openDirectSession(listener, sessionData);
	}

	private Session newSession(DirectMessageSender sender, ISessionListener listener) {
		Session s = new Session(UniqueId.generateId(), sender, listener);
		s.setMessageProvider(this);
		s.setDirect(true);
		return s;
	}

	/**
	 * Tells the session's listener it ended. Closing the sender then closes the other end.
	 */
	public void closeSession(Session session) {
		ISessionListener listener = session.getSessionListener();
		if (listener != null) {
			listener.sessionEnded(session);
		}
	}

	public void closeLocal(ILocation location) {
		synchronized (this) {
			localListener = null;
		}
	}

	public ISecurityProvider getSecurityProvider() {
		return null;
	}
}
