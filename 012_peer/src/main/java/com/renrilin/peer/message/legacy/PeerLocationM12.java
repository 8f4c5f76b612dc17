package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;

import java.io.Serializable;

/**
 * Legacy form of PeerLocation: a LocationM12 with the peer id, as older peers send it.
 */
public class PeerLocationM12 extends LocationM12 implements Serializable {
	private static final long serialVersionUID = -1;

	private long peerId;

	public PeerLocationM12() {
	}

	public PeerLocationM12(long peerId, ILocation location) {
		super(location);
		this.peerId = peerId;
	}

	public PeerLocationM12(long peerId, String address, int port) {
		super(address, port);
		this.peerId = peerId;
	}

	public long getPeerId() {
		return peerId;
	}

	public void setPeerId(long peerId) {
		this.peerId = peerId;
	}

	public String toString() {
		return "[" + peerId + "@" + getFullAddress() + "]";
	}
}
