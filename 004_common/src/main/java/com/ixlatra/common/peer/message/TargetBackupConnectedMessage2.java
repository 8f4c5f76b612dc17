/*
 * Peer backup setup message holding a source GUID and a target GUID, filled in by the two-argument
 * constructor or the setters. It reports a fixed remote id.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

public class TargetBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage {

	private static final long serialVersionUID = 6441482053202886712L;

	private long sourceGuid;

	private long targetGuid;

	public TargetBackupConnectedMessage2() {
	}

	public TargetBackupConnectedMessage2(long sourceGuid, long targetGuid) {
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
	 * Every instance returns this class's serialVersionUID, so the id marks the message type and
	 * not a particular message.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		// Only the superclass text follows the label; the GUID fields are not shown.
		final StringBuffer buffer = new StringBuffer();
		buffer.append("TargetBackupConnectedMessage[");
		buffer.append(", super=" + super.toString());
		buffer.append("]");
		return buffer.toString();
	}
}
