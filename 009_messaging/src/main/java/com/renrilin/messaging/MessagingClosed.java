package com.renrilin.messaging;

/**
 * The sender of a session is closed; nothing more can be sent on it.
 */
public class MessagingClosed extends MessageException {
	private static final long serialVersionUID = 6914326480531711223L;

	public MessagingClosed() {
		super("Messaging closed");
	}

	public MessagingClosed(String message) {
		super(message);
	}
}
