package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.peer.PeerLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to an IdentifierMessage2: the location of the answering peer and the external location of
 * its reflector (if any). A duplicate answer tells the connecting side to close this session
 * because another one to the same peer is in progress.
 */
public class IdentifierResponseMessage2 extends PeerLocationMessage2 implements IIdentifierMessage {
	private static final long serialVersionUID = 5314641426230746217L;

	private Location reflectorAddress;
	private boolean duplicate;

	public IdentifierResponseMessage2() {
	}

	public IdentifierResponseMessage2(PeerLocation location, Location reflectorAddress) {
		super(location);
		this.reflectorAddress = reflectorAddress;
	}

	public Location getReflectorAddress() {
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
			location = PeerMessageUtil.readPeerLocation(in);
			reflectorAddress = PeerMessageUtil.readLocation(in);
			duplicate = in.readBoolean();
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad " + getClass().getSimpleName() + " bytes", e);
		}
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			PeerMessageUtil.writePeerLocation(out, location);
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
