package com.renrilin.peer.message;

/**
 * Keys under which the peer network stores its data in a messaging session.
 */
public interface MessageConstants {

	/** The RemotePeer a session belongs to. */
	public static final String REMOTE_PEER = "REMOTE_PEER";

	/** Marks a session whose remote did not name this peer as its target. */
	public static final String ANONYMOUS_PEER = "ANONYMOUS_PEER";
}
