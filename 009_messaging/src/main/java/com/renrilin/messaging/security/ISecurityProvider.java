package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;

/**
 * Secures the sessions of a message provider: agrees a key per session, and encrypts and decrypts
 * the secure messages with it.
 */
public interface ISecurityProvider {

	/**
	 * The session was created; prepare its key agreement.
	 */
	public void secureSessionCreated(Session session);

	/**
	 * The connection is up; start the key agreement. The session listener is told the session is
	 * ready once the keys are agreed.
	 */
	public void secureSessionStarted(Session session);

	/**
	 * The bytes of the message, encrypted with the key of its session.
	 */
	public byte[] encrypt(IMessage message) throws MessageException;

	public byte[] decrypt(Session session, byte[] data) throws MessageException;
}
