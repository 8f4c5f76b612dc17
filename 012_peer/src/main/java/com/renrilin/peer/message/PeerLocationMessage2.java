/*
 * Abstract base for secure, serializable peer messages that carry one PeerLocation. The location
 * is set through a constructor or setLocation. It mirrors the deprecated PeerLocationMessage, with
 * PeerLocation in place of PeerLocationM12.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

import java.io.Serializable;

public abstract class PeerLocationMessage2 extends PeerMessage implements ISecureMessage, Serializable {
	private static final long serialVersionUID = -6536112095603171526L;
	
	protected PeerLocation location;
	
	public PeerLocationMessage2() {
	}
	
	public PeerLocationMessage2(PeerLocation location) {
		this.location = location;
	}
	
	public PeerLocationMessage2(long peerId, ILocation location) {
		// Builds a PeerLocation from the peer id and the ILocation's details.
		this.location = new PeerLocation(peerId, location);
	}
	
	public PeerLocation getLocation() {
		return location;
	}

	public void setLocation(PeerLocation location) {
		this.location = location;
	}

	@Override
	public String toString() {
		// Class name plus location, or "no location" while none has been set.
		if(location != null) 
			return this.getClass().getName() + ":" + location.toString();
		return this.getClass().getName() + ":" + "no location";
	}
	
}
