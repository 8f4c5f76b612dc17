/*
 * Implements IPeerListener with empty event handlers, so subclasses override only the events they
 * care about. The generic IEvent handler only prints a line to standard output.
 */
package com.renrilin.peer;

import com.renrilin.event.IEvent;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;

public class PeerEventAdapter implements IPeerListener
{

    /**
     * Java picks an overload by the argument's static type, so an event typed as IEvent comes here
     * and not to a specific handler below.
     */
    public void handleEvent( IEvent event )
    {
        System.out.println( "here" );
    }

    /** @see com.renrilin.peer.IPeerListener#handleEvent(com.renrilin.peer.event.ConnectingEvent) */
    public void handleEvent( ConnectingEvent event )
    {
    }

    /** @see com.renrilin.peer.IPeerListener#handleEvent(com.renrilin.peer.event.ConnectedEvent) */
    public void handleEvent( ConnectedEvent event )
    {
    }

    /** @see com.renrilin.peer.IPeerListener#handleEvent(com.renrilin.peer.event.JoinEvent) */
    public void handleEvent( JoinEvent event )
    {
    }

    /** @see com.renrilin.peer.IPeerListener#handleEvent(com.renrilin.peer.event.DisconnectedEvent) */
    public void handleEvent( DisconnectedEvent event )
    {
    }
}
