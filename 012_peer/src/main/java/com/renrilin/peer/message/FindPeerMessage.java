package com.renrilin.peer.message;

import java.nio.ByteBuffer;

/**
 * Asks a remote peer whether it is connected to the peer with the given id. The answer is a
 * PeerFoundMessage or a PeerNotFoundMessage.
 */
public class FindPeerMessage extends PeerMessage implements ILocatorMessage {
	private static final long serialVersionUID = 7972171298250599964L;

	private long peerId;

	public FindPeerMessage() {
	}

	public FindPeerMessage(long peerId) {
		this.peerId = peerId;
	}

	public long getPeerId() {
		return peerId;
	}

	public void fromBytes(byte[] bytes) {
		peerId = ByteBuffer.wrap(bytes).getLong();
	}

	public byte[] toBytes() {
		return ByteBuffer.allocate(8).putLong(peerId).array();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	public String toString() {
		return getClass().getSimpleName() + "[peerId=" + peerId + "]";
	}
}
