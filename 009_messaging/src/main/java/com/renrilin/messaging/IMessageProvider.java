package com.renrilin.messaging;

import com.renrilin.messaging.security.ISecurityProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Opens sessions: local ones listen on a location, remote ones connect to a location.
 */
public interface IMessageProvider {

	public void start();

	public void stop();

	/**
	 * Listens on the location; each accepted connection becomes a session told to the listener.
	 */
	public void openLocalSession(ISessionListener listener, ILocation location) throws IOException;

	/**
	 * Connects to the location; the session is told to the listener.
	 * 
	 * @return a key for the pending connection
	 */
	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException;

	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData)
			throws IOException;

	public Object openRemoteSession(ISessionListener listener, ILocation location, ILocation bindLocation,
			Map<Object, Object> sessionData) throws IOException;

	public void closeSession(Session session);

	public void closeLocal(ILocation location);

	public ISecurityProvider getSecurityProvider();

}
