/*
 * Answers an IdentifierMessage with a location, a reflector location and a duplicate flag, all
 * kept in legacy M12 types. On the wire the peer location and reflector come first, as in
 * IdentifierMessage, followed by one boolean byte for the flag. fromBytes converts what
 * PeerMessageUtil reads back into M12 form through IdentifierMessage.toM12.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Legacy form of IdentifierResponseMessage2, answering an IdentifierMessage.
 * 
 * @deprecated use IdentifierResponseMessage2
 */
@Deprecated
public class IdentifierResponseMessage extends PeerLocationMessage implements IIdentifierMessage {
	private static final long serialVersionUID = -6285139964275825406L;

	private LocationM12 reflectorAddress;
	/**
	 * Not set by either constructor, so it starts false; it changes only through setDuplicate or
	 * fromBytes.
	 */
	private boolean duplicate;

	public IdentifierResponseMessage() {
	}

	public IdentifierResponseMessage(PeerLocationM12 location, LocationM12 reflectorAddress) {
		super(location);
		this.reflectorAddress = reflectorAddress;
	}

	public LocationM12 getReflectorAddress() {
		return reflectorAddress;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	public void fromBytes(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			location = IdentifierMessage.toM12(PeerMessageUtil.readPeerLocation(in));
			Location reflector = PeerMessageUtil.readLocation(in);
			reflectorAddress = reflector != null ? new LocationM12(reflector.getAddress(), reflector.getPort()) : null;
			// Read last because toBytes writes it last; DataInputStream reads one byte and treats
			// any nonzero value as true.
			duplicate = in.readBoolean();
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad " + getClass().getSimpleName() + " bytes", e);
		}
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// With a null location, the peer id written is 0.
			PeerMessageUtil.writePeerLocation(out, location != null ? location.getPeerId() : 0L, location);
			PeerMessageUtil.writeLocation(out, reflectorAddress);
			out.writeBoolean(duplicate);
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return super.toString() + ", reflector=" + reflectorAddress + ", duplicate=" + duplicate;
	}
}
