/*
 * Peer message with no content: it encodes as one zero byte, decodes nothing, and reports its
 * serialVersionUID as its remote id.
 */
package com.renrilin.peer.message;

public final class KeepAliveMessage extends PeerMessage {
   private static final long serialVersionUID = 4342302263113621836L;

   public void fromBytes(byte[] bytes) {

   }

   public byte[] toBytes() {
      return new byte[1];
   }

   public long getRemoteId() {
      return serialVersionUID;
   }

}
