package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.Message;

/**
 * The application side of a UIServer. Messages from the clients go to the receiveMessage overload
 * that best matches their type; receiveMessage(Message) takes the rest.
 */
public interface IServerReceiver extends IMessageReceiverProxyTarget {

	public void receiveMessage(Message message);
}
