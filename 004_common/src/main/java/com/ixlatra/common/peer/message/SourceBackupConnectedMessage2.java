/*
 * Peer message pairing a source GUID with a target GUID, set through the constructor or the
 * setters. Encoding is left to PeerMessage. The remote id is the class's fixed serial number.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.peer.message.PeerMessage;

public class SourceBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage, ICPCMessage, IPeerMessage {

	private static final long serialVersionUID = 507268613121238178L;

	private long sourceGuid;

	private long targetGuid;

	public SourceBackupConnectedMessage2() {
	}

	public SourceBackupConnectedMessage2(long sourceGuid, long targetGuid) {
		this.sourceGuid = sourceGuid;
		this.targetGuid = targetGuid;
	}

	public long getSourceGuid() {
		return sourceGuid;
	}

	public void setSourceGuid(long sourceGuid) {
		this.sourceGuid = sourceGuid;
	}

	public long getTargetGuid() {
		return targetGuid;
	}

	public void setTargetGuid(long targetGuid) {
		this.targetGuid = targetGuid;
	}

	/**
	 * Returns the class constant, so the id is the same for every instance, whatever its GUIDs.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public byte[] toBytes() {
		return super.toBytes();
	}

	@Override
	public String toString() {
		// The text holds the class label and the superclass text only, not the two GUID fields.
		final StringBuffer buffer = new StringBuffer();
		buffer.append("SourceBackupConnectedMessage[");
		buffer.append(", super=" + super.toString());
		buffer.append("]");
		return buffer.toString();
	}
}
