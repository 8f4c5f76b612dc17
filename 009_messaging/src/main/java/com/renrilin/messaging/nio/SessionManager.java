package com.renrilin.messaging.nio;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Session;
import com.renrilin.net.NetworkInterfaceWatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The open sessions of a message provider. When asked to watch the network interfaces, it closes
 * the sessions bound to an address that went away.
 */
public class SessionManager implements NetworkInterfaceWatcher.INetworkInterfaceHandler {
	private static final Logger log = Logger.getLogger(SessionManager.class.getName());

	private final MessageProvider provider;

	private final Map<Long, Session> sessions = new LinkedHashMap<Long, Session>();

	private final NetworkInterfaceWatcher watcher;

	public SessionManager(MessageProvider provider, boolean watchNetworkInterfaces) {
		this.provider = provider;
		if (watchNetworkInterfaces) {
			watcher = new NetworkInterfaceWatcher(this);
			watcher.start();
		} else {
			watcher = null;
		}
	}

	public synchronized void addSession(Session session) {
		sessions.put(Long.valueOf(session.getSessionId()), session);
	}

	/**
	 * @return true if the session was open here
	 */
	public synchronized boolean removeSession(Session session) {
		return sessions.remove(Long.valueOf(session.getSessionId())) != null;
	}

	public synchronized int size() {
		return sessions.size();
	}

	public synchronized List<Session> getSessions() {
		return new ArrayList<Session>(sessions.values());
	}

	/**
	 * Closes every session and stops watching.
	 */
	public void close() {
		if (watcher != null) {
			watcher.stop();
		}
		for (Session s : getSessions()) {
			s.close();
		}
	}

	public void addressRemoved(InetAddress address) {
		String removed = address.getHostAddress();
		for (Session s : getSessions()) {
			ILocation local = s.getLocalLocation();
			if (local != null && removed.equals(local.getAddress())) {
				log.info("Closing session on removed address " + removed + ", " + s + ", provider=" + provider);
				s.close();
			}
		}
	}
}
