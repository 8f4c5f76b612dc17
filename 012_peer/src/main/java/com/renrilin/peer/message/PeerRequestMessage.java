package com.renrilin.peer.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.peer.RemotePeer;

/**
 * Base of the requests sent between peers; the answer is sent with reply().
 */
public abstract class PeerRequestMessage extends RequestMessage implements IPeerMessage {
	private static final long serialVersionUID = -3226200683373518969L;

	public RemotePeer getRemotePeer() {
		return PeerMessageUtil.getRemotePeer(this);
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}
}
