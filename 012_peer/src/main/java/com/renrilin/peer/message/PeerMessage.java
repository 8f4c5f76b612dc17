/*
 * Gives each one-way peer message the remote peer stored in its session, and that peer's guid,
 * which is 0 when there is no session or no peer.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;

/**
 * Base of the one-way messages sent between peers.
 */
public abstract class PeerMessage extends Message implements IPeerMessage {
	private static final long serialVersionUID = 2481040521166681822L;

	public RemotePeer getRemotePeer() {
		return PeerMessageUtil.getRemotePeer(this);
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}
}
