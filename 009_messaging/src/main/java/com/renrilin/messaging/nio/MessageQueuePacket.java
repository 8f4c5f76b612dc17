package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The messages read on one connection, handed to the queue workers as one unit. A connection has at
 * most one packet queued at a time, so its messages are handled in order.
 */
public class MessageQueuePacket {
	private static final Logger log = Logger.getLogger(MessageQueuePacket.class.getName());

	final List<IMessage> messages = new ArrayList<IMessage>();

	private final MessageConnection connection;

	public MessageQueuePacket(MessageConnection connection) {
		this.connection = connection;
	}

	/**
	 * Hands each message to its session, then lets the connection read and queue more.
	 */
	void handle() {
		try {
			Session session = connection.getSession();
			for (IMessage message : messages) {
				try {
					session.receiveMessage(message);
				} catch (Throwable t) {
					log.log(Level.WARNING, "Exception receiving message=" + message + ", session=" + session + ", " + t, t);
				}
			}
		} finally {
			connection.messagesHandled();
		}
	}

	@Override
	public String toString() {
		return "MessageQueuePacket[" + messages.size() + " messages, " + connection.getSession() + "]";
	}
}
