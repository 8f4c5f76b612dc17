/*
 * Response message that, as an IPeerMessage, resolves its remote peer and that peer's guid through
 * PeerMessageUtil.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;

public abstract class PeerResponseMessage extends ResponseMessage implements IPeerMessage {
	private static final long serialVersionUID = 1687245234235646141L;

	public RemotePeer getRemotePeer() {
		RemotePeer remotePeer = PeerMessageUtil.getRemotePeer(this);
		return remotePeer;
	}

	public long getRemoteGuid() {
		// Looks the remote peer up again on each call before taking its guid.
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}
}
