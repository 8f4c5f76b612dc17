package com.renrilin.peer.event;

import com.renrilin.messaging.Session;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Published when the session of a connected remote peer ended.
 */
public class DisconnectedEvent extends PeerEvent {
   private final Session session;

   public DisconnectedEvent(Peer source, RemotePeer target, Session session) {
      super(source, target);
      this.session = session;
   }

   /**
    * @return the session that ended.
    */
   public Session getSession() {
      return session;
   }
}
