/*
 * Callback contract for peer connection events, with one handleEvent overload each for the
 * connecting, connected, join and disconnected event types.
 */
package com.renrilin.peer;

import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;

public interface IPeerListener {
	
	public void handleEvent(ConnectingEvent event);
	
	public void handleEvent(ConnectedEvent event);
	
	public void handleEvent(JoinEvent event);
	
	public void handleEvent(DisconnectedEvent event);

}
