package com.renrilin.messaging;

/**
 * Told of the life of the sessions a message provider opens.
 */
public interface ISessionListener {

	/**
	 * The session exists; set its message receivers here.
	 */
	public void sessionCreated(Session session);

	/**
	 * The session may send messages (with security on, once the keys are agreed).
	 */
	public void sessionReady(Session session);

	public void sessionEnded(Session session);
}
