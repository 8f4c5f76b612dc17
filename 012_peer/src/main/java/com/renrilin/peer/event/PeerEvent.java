/*
 * Event whose source is the sending Peer and whose target is a RemotePeer. toString prints the
 * event name, then the source and target joined by "<->".
 */
package com.renrilin.peer.event;

import com.renrilin.event.Event;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

public abstract class PeerEvent extends Event {
   private final RemotePeer target;

   public PeerEvent(Peer source, RemotePeer target) {
      super(source);

      this.target = target;
   }

   public Peer getSourcePeer() {
      // The constructor hands a Peer to Event as the source, and the cast relies on the source
      // still being that Peer.
      return (Peer) getSource();
   }

   public RemotePeer getTargetPeer() {
      return target;
   }

   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();

      sb.append(getName() + " ");
      sb.append(super.getSource());
      sb.append("<->").append(target);

      return sb.toString();
   }
}
