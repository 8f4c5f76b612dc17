/*
 * Finds the remote peer of a message through its session, and encodes locations for message bytes
 * as a presence flag followed by the fields. A null address is written as an empty string and read
 * back as null, so null and empty addresses both come back as null. Each writer has a matching
 * reader, and they must be paired: readPeerLocation expects the peer id that writePeerLocation
 * puts before the address.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Helpers shared by the peer messages: the remote peer of a message and the encoding of locations.
 */
final class PeerMessageUtil {

	private PeerMessageUtil() {
	}

	static RemotePeer getRemotePeer(IMessage message) {
		Session session = message.getSession();
		// The session value is cast to RemotePeer, so an object of another type stored under this
		// key raises ClassCastException.
		return session != null ? (RemotePeer) session.get(MessageConstants.REMOTE_PEER) : null;
	}

	static long getRemoteGuid(RemotePeer remotePeer) {
		return remotePeer != null ? remotePeer.getGuid() : 0L;
	}

	/**
	 * Writes a presence flag, then the address (empty for none) and port.
	 */
	static void writeLocation(DataOutput out, ILocation location) throws IOException {
		out.writeBoolean(location != null);
		if (location != null) {
			String address = location.getAddress();
			out.writeUTF(address != null ? address : "");
			out.writeInt(location.getPort());
		}
	}

	static Location readLocation(DataInput in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		String address = in.readUTF();
		int port = in.readInt();
		// Example: an empty address with port 80 reads back as a Location with a null address and
		// port 80.
		return new Location(address.length() > 0 ? address : null, port);
	}

	/**
	 * Like writeLocation, with the peer id written before the address.
	 */
	static void writePeerLocation(DataOutput out, long peerId, ILocation location) throws IOException {
		out.writeBoolean(location != null);
		if (location != null) {
			out.writeLong(peerId);
			String address = location.getAddress();
			out.writeUTF(address != null ? address : "");
			out.writeInt(location.getPort());
		}
	}

	static void writePeerLocation(DataOutput out, PeerLocation location) throws IOException {
		// For a null location the 0 id is never written, because only the false flag goes out.
		writePeerLocation(out, location != null ? location.getPeerId() : 0L, location);
	}

	static PeerLocation readPeerLocation(DataInput in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		long peerId = in.readLong();
		String address = in.readUTF();
		int port = in.readInt();
		return new PeerLocation(peerId, address.length() > 0 ? address : null, port);
	}
}
