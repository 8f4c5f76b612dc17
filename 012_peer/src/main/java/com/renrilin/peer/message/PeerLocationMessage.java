/*
 * Deprecated abstract base for secure, serializable peer messages that carry one legacy
 * PeerLocationM12. The location can be given at construction or through setLocation.
 * PeerLocationMessage2 has the same shape but uses PeerLocation instead.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.legacy.PeerLocationM12;

import java.io.Serializable;

/**
 * @deprecated use PeerLocationMessage2
 */
@Deprecated
public abstract class PeerLocationMessage extends PeerMessage implements ISecureMessage, Serializable {
	private static final long serialVersionUID = -6536112095603171525L;
	
	protected PeerLocationM12 location;
	
	public PeerLocationMessage() {
	}
	
	public PeerLocationMessage(PeerLocationM12 location) {
		this.location = location;
	}
	
	/**
	 * Wraps the peer id and the ILocation into a new PeerLocationM12.
	 */
	public PeerLocationMessage(long peerId, ILocation location) {
		this.location = new PeerLocationM12(peerId, location);
	}
	
	public PeerLocationM12 getLocation() {
		return location;
	}

	public void setLocation(PeerLocationM12 location) {
		this.location = location;
	}

	@Override
	public String toString() {
		// A null location, as the no-arg constructor leaves it, prints as "no location" instead of
		// failing.
		if(location != null) 
			return this.getClass().getName() + ":" + location.toString();
		return this.getClass().getName() + ":" + "no location";
	}
	
}
