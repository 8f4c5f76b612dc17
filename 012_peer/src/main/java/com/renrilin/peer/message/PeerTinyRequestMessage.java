package com.renrilin.peer.message;

import com.renrilin.messaging.IPriorityMessage;

/**
 * A small peer request: a few fields and no bulk data. It is sent ahead of the messages already
 * queued on the connection, so a control request does not wait behind backup traffic.
 */
public abstract class PeerTinyRequestMessage extends PeerRequestMessage implements IPriorityMessage {
	private static final long serialVersionUID = 7559970755728872943L;
}
