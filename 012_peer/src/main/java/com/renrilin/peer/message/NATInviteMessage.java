/*
 * Encodes and decodes a NAT invite as a fixed 30-byte big-endian record. The record holds a NAT
 * id, a target peer id and a public PeerLocation. toBytes and fromBytes must keep the same field
 * order: NAT id, target peer id, location peer id, four IPv4 address bytes, then the port in two
 * bytes. A message is rebuilt by calling the no-arg constructor and then fromBytes. main writes a
 * sample invite to a file and checks that a round trip keeps each field.
 */
package com.renrilin.peer.message;

import com.renrilin.io.FileUtility;
import com.renrilin.io.Unsigned;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.PeerLocation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NATInviteMessage extends NATMessage {
   /** Serialization Version UID. **/
   private static final long serialVersionUID = 4502322564233256836L;
   private static final Logger log = Logger.getLogger(NATInviteMessage.class.getName());
   /**
    * 8 bytes each for the NAT id, target peer id and location peer id, 4 for the IPv4 address and
    * 2 for the port: 8+8+8+4+2 = 30.
    */
   private static final int MSG_LEN = 30;

   private PeerLocation publicLocation;

   /**
    * Starts with an empty PeerLocation, which fromBytes replaces with the decoded one.
    */
   public NATInviteMessage() {
      publicLocation = new PeerLocation();
   }

   public NATInviteMessage(long natId, long targetPeerId, PeerLocation ipl) {
      super(natId, targetPeerId);

      this.publicLocation = ipl;
   }

   public PeerLocation getPublicLocation() {
      return publicLocation;
   }

   public void setPublicLocation(PeerLocation pl) {
      this.publicLocation = pl;
   }

   public void fromBytes(byte[] bytes) {
      ByteBuffer buf = ByteBuffer.wrap(bytes);
      // Reads fields in the order toBytes writes them; an array shorter than 30 bytes makes a get
      // throw BufferUnderflowException.
      super.setNatId(buf.getLong());
      super.setTargetPeerId(buf.getLong());
      long peerId = buf.getLong();
      byte[] addr = new byte[4];
      buf.get(addr);
      String address = Inet4Address.getAddressString(addr);
      // The port travels in two bytes; Unsigned turns the signed short read here back into an int
      // port, the reverse of toUnsignedShort in toBytes.
      int port = Unsigned.fromUnsignedShort(buf.getShort());
      publicLocation = new PeerLocation(peerId, address, port);
   }

   public byte[] toBytes() {
      try {
         ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
         buf.putLong(super.getNatId());
         buf.putLong(super.getTargetPeerId());
         buf.putLong(publicLocation.getPeerId());
         // The project's Inet4Address turns the dotted address string into four bytes; this
         // conversion or the port conversion may throw the IOException caught below.
         buf.put(Inet4Address.getAddress(publicLocation.getAddress()));
         buf.putShort(Unsigned.toUnsignedShort(publicLocation.getPort()));
         return buf.array();
      } catch (IOException e) {
         log.log(Level.WARNING, "Exception getting ip address byte[4] from string address " + e, e);
      }
      // Reached only after a logged IOException, so callers get null instead of an encoded
      // message.
      return null;
   }

   public long getRemoteId() {
      return serialVersionUID;
   }

   public String toString() {
      return super.toString() + publicLocation;
   }

   /**
    * Manual round-trip check: encodes a sample invite, writes the raw bytes to NatInvite.raw,
    * decodes a copy and prints true for each field that matches.
    */
   public static void main(String args[]) {
      NATInviteMessage msg = new NATInviteMessage(1111L, 1234L, new PeerLocation(5678L, "1.1.1.1", 65535));
      try {
         FileUtility.writeBytes("NatInvite.raw", msg.toBytes());

         byte[] bytes = msg.toBytes();
         NATInviteMessage msg2 = new NATInviteMessage();
         msg2.fromBytes(bytes);
         System.out.println("" + (msg.getNatId() == msg2.getNatId()));
         System.out.println("" + (msg.getTargetPeerId() == msg2.getTargetPeerId()));
         PeerLocation pl1 = msg.getPublicLocation();
         PeerLocation pl2 = msg2.getPublicLocation();
         System.out.println("" + (pl1.getPeerId() == pl2.getPeerId()));
         System.out.println("" + pl1.getAddress().equals(pl2.getAddress()));
         System.out.println("" + (pl1.getPort() == pl2.getPort()));

      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
