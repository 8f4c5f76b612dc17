/*
 * Holds one peer location as the reply to a peer lookup, and turns it to and from bytes with the
 * shared location encoding of PeerMessageUtil. fromBytes replaces the inherited location, so an
 * empty instance can be filled from received bytes. toBytes writes only a false presence flag when
 * the location is null.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.PeerLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to a FindPeerMessage: the asked peer is connected to the peer at this location.
 */
public class PeerFoundMessage extends PeerLocationMessage2 implements ILocatorMessage {
	private static final long serialVersionUID = -9020830910331916353L;

	public PeerFoundMessage() {
	}

	public PeerFoundMessage(PeerLocation location) {
		super(location);
	}

	/**
	 * Bytes that end before the location is complete raise IOException, which is rethrown as
	 * IllegalArgumentException naming the class.
	 */
	public void fromBytes(byte[] bytes) {
		try {
			location = PeerMessageUtil.readPeerLocation(new DataInputStream(new ByteArrayInputStream(bytes)));
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad " + getClass().getSimpleName() + " bytes", e);
		}
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PeerMessageUtil.writePeerLocation(new DataOutputStream(bos), location);
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
