package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.Message;

/**
 * The application side of a UIClient. Messages from the server go to the receiveMessage overload
 * that best matches their type; receiveMessage(Message) takes the rest.
 */
public interface IClientReceiver extends IMessageReceiverProxyTarget {

	/**
	 * The session to the server is ready.
	 */
	public void connected();

	/**
	 * The session to the server ended, or could not be made.
	 */
	public void disconnected();

	public void receiveMessage(Message message);
}
