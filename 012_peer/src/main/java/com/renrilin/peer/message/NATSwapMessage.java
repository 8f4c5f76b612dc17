/*
 * NAT swap message holding a NAT id, a target peer id and a source peer id, encoded as three
 * big-endian longs. fromBytes reads them back in the same order toBytes writes them, and main
 * checks that a round trip keeps all three.
 */
package com.renrilin.peer.message;

import java.nio.ByteBuffer;

public class NATSwapMessage extends NATMessage {
   private static final long serialVersionUID = 7294703794532240920L;
   /**
    * Three 8-byte longs: 3 × 8 = 24.
    */
   private static final int MSG_LEN = 24;
   private long sourceId; // peerId

   public NATSwapMessage() {
      super();
   }

   /**
    * Arguments come as id, source, target, but the byte layout is NAT id, target, source.
    */
   public NATSwapMessage(long id, long sourceId, long targetId) {
      super(id, targetId);
      setSourceId(sourceId);
   }

   public long getRemoteId() {
      return serialVersionUID;
   }

   public synchronized long getSourceId() {
      return sourceId;
   }

   public synchronized void setSourceId(long sourceId) {
      this.sourceId = sourceId;
   }

   public void fromBytes(byte[] bytes) {
      // An array shorter than 24 bytes makes a getLong throw BufferUnderflowException.
      ByteBuffer buf = ByteBuffer.wrap(bytes);
      super.setNatId(buf.getLong());
      super.setTargetPeerId(buf.getLong());
      setSourceId(buf.getLong());
   }

   public byte[] toBytes() {
      ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
      buf.putLong(super.getNatId());
      buf.putLong(super.getTargetPeerId());
      buf.putLong(getSourceId());
      return buf.array();
   }

   public static void main(String args[]) {
      NATSwapMessage q = new NATSwapMessage(1111L, 1234L, 5678L);

      byte[] bytes = q.toBytes();
      NATSwapMessage decoded = new NATSwapMessage();
      decoded.fromBytes(bytes);
      System.out.println("" + (q.getNatId() == decoded.getNatId()));
      System.out.println("" + (q.getTargetPeerId() == decoded.getTargetPeerId()));
      System.out.println("" + (q.getSourceId() == decoded.getSourceId()));
   }
}
