/*
 * Carries three peer locations and turns them to and from bytes. fromBytes and toBytes walk the
 * fields in one fixed order through PeerMessageUtil's read and write helpers: sender location,
 * reflector location, then target. The two methods must keep that order in step.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.peer.PeerLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sent by the connecting peer when its session is ready: its own location, the external location of
 * its reflector (if any) and the location of the peer it means to reach.
 */
public class IdentifierMessage2 extends PeerLocationMessage2 implements IIdentifierMessage {
	/**
	 * Also returned by getRemoteId, so changing this constant changes the id the message reports
	 * as well.
	 */
	private static final long serialVersionUID = 3132996626709895672L;

	private Location reflectorAddress;
	private PeerLocation targetLocation;

	public IdentifierMessage2() {
	}

	public IdentifierMessage2(PeerLocation location, Location reflectorAddress, PeerLocation targetLocation) {
		super(location);
		this.reflectorAddress = reflectorAddress;
		this.targetLocation = targetLocation;
	}

	public Location getReflectorAddress() {
		return reflectorAddress;
	}

	public PeerLocation getTargetLocation() {
		return targetLocation;
	}

	public void fromBytes(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			// location is the inherited field; the read order here must match the write order in
			// toBytes, or values land in the wrong fields.
			location = PeerMessageUtil.readPeerLocation(in);
			reflectorAddress = PeerMessageUtil.readLocation(in);
			targetLocation = PeerMessageUtil.readPeerLocation(in);
		} catch (IOException e) {
			// An IOException from the readers, such as end of input on a truncated array, becomes
			// an IllegalArgumentException naming the class.
			throw new IllegalArgumentException("Bad " + getClass().getSimpleName() + " bytes", e);
		}
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			PeerMessageUtil.writePeerLocation(out, location);
			PeerMessageUtil.writeLocation(out, reflectorAddress);
			PeerMessageUtil.writePeerLocation(out, targetLocation);
			return bos.toByteArray();
		} catch (IOException e) {
			// toBytes declares no checked exception, so an IOException is rethrown as
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return super.toString() + ", reflector=" + reflectorAddress + ", target=" + targetLocation;
	}
}
