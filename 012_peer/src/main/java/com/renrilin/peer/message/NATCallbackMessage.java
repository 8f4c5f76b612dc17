/*
 * Packs a traversal callback request into a fixed 30-byte array and reads it back. The layout is
 * nat id and target peer id (both from NATMessage), then the public location as peer id, four IPv4
 * address bytes and a two-byte port. Every value uses ByteBuffer's big-endian order.
 */
package com.renrilin.peer.message;

import com.renrilin.io.Unsigned;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.PeerLocation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks the passive side of a traversal to connect back to the public location of the active side.
 * Same layout as NATInviteMessage.
 */
public class NATCallbackMessage extends NATMessage {
   private static final long serialVersionUID = 5934398258710840539L;
   private static final Logger log = Logger.getLogger(NATCallbackMessage.class.getName());
   /**
    * 8 + 8 + 8 bytes for the three longs, 4 for the address and 2 for the port give 30.
    */
   private static final int MSG_LEN = 30;

   private PeerLocation publicLocation;

   public NATCallbackMessage() {
      // Starts with an empty PeerLocation, so a message built this way has a non-null location
      // even before fromBytes replaces it.
      publicLocation = new PeerLocation();
   }

   public NATCallbackMessage(long natId, long targetPeerId, PeerLocation publicLocation) {
      super(natId, targetPeerId);
      this.publicLocation = publicLocation;
   }

   public PeerLocation getPublicLocation() {
      return publicLocation;
   }

   public void fromBytes(byte[] bytes) {
      ByteBuffer buf = ByteBuffer.wrap(bytes);
      setNatId(buf.getLong());
      setTargetPeerId(buf.getLong());
      // Bytes past the first 30 are ignored, while fewer than 30 make ByteBuffer throw
      // BufferUnderflowException.
      long peerId = buf.getLong();
      byte[] addr = new byte[4];
      buf.get(addr);
      // getShort gives a signed value (a port of 50000 reads as -15536), so the value goes through
      // Unsigned.fromUnsignedShort before the location is built.
      int port = Unsigned.fromUnsignedShort(buf.getShort());
      publicLocation = new PeerLocation(peerId, Inet4Address.getAddressString(addr), port);
   }

   public byte[] toBytes() {
      try {
         ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
         buf.putLong(getNatId());
         buf.putLong(getTargetPeerId());
         buf.putLong(publicLocation.getPeerId());
         // If Inet4Address.getAddress throws IOException, the exception is logged and the method
         // returns null instead of an array.
         buf.put(Inet4Address.getAddress(publicLocation.getAddress()));
         buf.putShort(Unsigned.toUnsignedShort(publicLocation.getPort()));
         return buf.array();
      } catch (IOException e) {
         log.log(Level.WARNING, "Exception getting ip address byte[4] from string address " + e, e);
      }
      return null;
   }

   public long getRemoteId() {
      return serialVersionUID;
   }

   public String toString() {
      return super.toString() + publicLocation;
   }
}
