package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Published when a session to a remote peer is ready. The target is null for a session accepted
 * on a listen location, whose peer is only known once it identifies itself (see JoinEvent).
 */
public class ConnectedEvent extends PeerEvent {

   public ConnectedEvent(Peer source, RemotePeer target) {
      super(source, target);
   }
}
