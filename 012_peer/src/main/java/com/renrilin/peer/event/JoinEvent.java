package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Published when a remote peer has identified itself on a session and is connected.
 */
public class JoinEvent extends PeerEvent {

   public JoinEvent(Peer source, RemotePeer target) {
      super(source, target);
   }
}
