package com.renrilin.peer.message;

/**
 * Base of the NAT traversal messages. Each names the traversal (natId) and the peer it is meant for;
 * a peer that is not the target relays it on.
 */
public abstract class NATMessage extends PeerMessage {
   private static final long serialVersionUID = -9192217636921393138L;

   private long natId;
   private long targetPeerId;

   public NATMessage() {
   }

   public NATMessage(long natId, long targetPeerId) {
      this.natId = natId;
      this.targetPeerId = targetPeerId;
   }

   public long getNatId() {
      return natId;
   }

   public void setNatId(long natId) {
      this.natId = natId;
   }

   public long getTargetPeerId() {
      return targetPeerId;
   }

   public void setTargetPeerId(long targetPeerId) {
      this.targetPeerId = targetPeerId;
   }

   public String toString() {
      return getClass().getSimpleName() + "[natId=" + natId + ", target=" + targetPeerId + "]";
   }
}
