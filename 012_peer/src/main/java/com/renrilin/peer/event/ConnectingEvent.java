package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Published when a connection attempt to a remote peer starts.
 */
public class ConnectingEvent extends PeerEvent {
   private final int attempts;

   public ConnectingEvent(int attempts, Peer source, RemotePeer target) {
      super(source, target);
      this.attempts = attempts;
   }

   /**
    * @return the number of failed attempts made before this one.
    */
   public int getAttempts() {
      return attempts;
   }

   @Override
   public String toString() {
      return super.toString() + " attempts=" + attempts;
   }
}
