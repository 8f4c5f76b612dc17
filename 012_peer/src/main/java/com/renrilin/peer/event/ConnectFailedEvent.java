package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Published when a connection attempt to a remote peer failed before its session started.
 */
public class ConnectFailedEvent extends PeerEvent {
   private final Exception cause;

   public ConnectFailedEvent(Peer source, RemotePeer target, Exception cause) {
      super(source, target);
      this.cause = cause;
   }

   /**
    * @return the exception that ended the attempt.
    */
   public Exception getCause() {
      return cause;
   }

   @Override
   public String toString() {
      return super.toString() + " cause=" + cause;
   }
}
