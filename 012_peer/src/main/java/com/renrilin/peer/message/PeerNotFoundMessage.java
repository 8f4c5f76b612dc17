package com.renrilin.peer.message;

import java.nio.ByteBuffer;

/**
 * Answer to a FindPeerMessage: the asked peer is not connected to the peer with this id.
 */
public class PeerNotFoundMessage extends PeerMessage implements ILocatorMessage {
	private static final long serialVersionUID = 15365003085712134L;

	private long peerId;

	public PeerNotFoundMessage() {
	}

	public PeerNotFoundMessage(long peerId) {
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
