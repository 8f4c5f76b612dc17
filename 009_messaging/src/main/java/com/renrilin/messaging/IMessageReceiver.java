package com.renrilin.messaging;

/**
 * Receives the messages of the types it was registered for on a session.
 */
public interface IMessageReceiver {

	public void receiveMessage(IMessage message);
}
