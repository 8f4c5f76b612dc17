package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.peer.RemotePeer;

/**
 * A message exchanged between peers; it knows the remote peer of the session it came on.
 */
public interface IPeerMessage extends IMessage {

	/**
	 * @return the remote peer of the message's session, or null if the session has none.
	 */
	public RemotePeer getRemotePeer();

	/**
	 * @return the guid of the remote peer, or 0 if there is none.
	 */
	public long getRemoteGuid();
}
