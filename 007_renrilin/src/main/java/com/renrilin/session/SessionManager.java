package com.renrilin.session;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions signed in to this system's web pages. A session id stays valid while it is used at
 * least once every timeout (30 minutes).
 */
public class SessionManager {
	private static final SessionManager instance = new SessionManager();

	private final SecureRandom random = new SecureRandom();
	/** Session id to the time it was last used. */
	private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
	private final long timeoutMillis = 30 * 60 * 1000L;

	public static SessionManager getInstance() {
		return instance;
	}

	/**
	 * Starts a session for a user who has signed in.
	 * 
	 * @return the new session id
	 */
	public String createSession() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes) {
			id.append(String.format("%02x", b & 0xff));
		}
		sessions.put(id.toString(), System.currentTimeMillis());
		return id.toString();
	}

	/**
	 * True for a known session that has not timed out; using it restarts its timeout.
	 */
	public boolean isValid(String sessionId) {
		long now = System.currentTimeMillis();
		removeExpired(now);
		return sessions.replace(sessionId, now) != null;
	}

	private void removeExpired(long now) {
		for (Iterator<Long> it = sessions.values().iterator(); it.hasNext();) {
			if (now - it.next() > timeoutMillis) {
				it.remove();
			}
		}
	}
}
