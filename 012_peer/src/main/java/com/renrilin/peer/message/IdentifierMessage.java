/*
 * Reads and writes the same three locations as IdentifierMessage2 (sender, reflector and target),
 * but keeps them in the legacy M12 types. fromBytes reads the current PeerLocation and Location
 * forms through PeerMessageUtil and converts each one to M12. toBytes writes the M12 values back,
 * passing each peer id separately.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Legacy form of IdentifierMessage2, with the locations in their M12 form.
 * 
 * @deprecated use IdentifierMessage2
 */
@Deprecated
public class IdentifierMessage extends PeerLocationMessage implements IIdentifierMessage {
	/**
	 * Also returned by getRemoteId, so changing this constant changes the id the message reports
	 * as well.
	 */
	private static final long serialVersionUID = 4736384707650493920L;

	private LocationM12 reflectorAddress;
	private PeerLocationM12 targetLocation;

	public IdentifierMessage() {
	}

	public IdentifierMessage(PeerLocationM12 location, LocationM12 reflectorAddress, PeerLocationM12 targetLocation) {
		super(location);
		this.reflectorAddress = reflectorAddress;
		this.targetLocation = targetLocation;
	}

	public LocationM12 getReflectorAddress() {
		return reflectorAddress;
	}

	public PeerLocationM12 getTargetLocation() {
		return targetLocation;
	}

	public void fromBytes(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			location = toM12(PeerMessageUtil.readPeerLocation(in));
			Location reflector = PeerMessageUtil.readLocation(in);
			// The reflector is rebuilt from its address and port only; a null read stays null.
			reflectorAddress = reflector != null ? new LocationM12(reflector.getAddress(), reflector.getPort()) : null;
			targetLocation = toM12(PeerMessageUtil.readPeerLocation(in));
		} catch (IOException e) {
			// An IOException from the readers, such as end of input on a truncated array, becomes
			// an IllegalArgumentException whose message names the class.
			throw new IllegalArgumentException("Bad " + getClass().getSimpleName() + " bytes", e);
		}
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// With a null location, 0 is written as the peer id; the id is passed apart from the
			// location object.
			PeerMessageUtil.writePeerLocation(out, location != null ? location.getPeerId() : 0L, location);
			PeerMessageUtil.writeLocation(out, reflectorAddress);
			PeerMessageUtil.writePeerLocation(out, targetLocation != null ? targetLocation.getPeerId() : 0L, targetLocation);
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shared with IdentifierResponseMessage: copies peer id, address and port into a
	 * PeerLocationM12, and maps null to null.
	 */
	static PeerLocationM12 toM12(PeerLocation location) {
		return location != null ? new PeerLocationM12(location.getPeerId(), location.getAddress(), location.getPort()) : null;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return super.toString() + ", reflector=" + reflectorAddress + ", target=" + targetLocation;
	}
}
