/*
 * Holds a protocol version and a minimum version as two longs. toBytes and fromBytes convert them
 * to and from a fixed 16-byte form, so the two methods must keep the same field order.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

/**
 * Defines the protocol information used for versioning the communication protocol.
 * 
 */
public class VersionMessage extends Message implements ITargetMessage, ICPCMessage {
    private static final long serialVersionUID = 6256775352997739796L;

    private long version;
    private long minimumVersion;

    public VersionMessage() {
    }

    public VersionMessage(long version, long minimumVersion) {
        this.version = version;
        this.minimumVersion = minimumVersion;
    }

    public long getVersion() {
        return version;
    }

    public long getMinimumVersion() {
        return minimumVersion;
    }

    public byte[] toBytes() {
        // 16 bytes fit exactly two longs: version 5 and minimum 3 give bytes 0-7 holding 5 and
        // bytes 8-15 holding 3, big-endian.
        final ByteBuffer buf = ByteBuffer.allocate(16);
        buf.putLong(version);
        buf.putLong(minimumVersion);
        return buf.array();
    }

    public void fromBytes(byte[] bytes) {
        // Reads version first and minimum second, matching toBytes; an array shorter than 16 bytes
        // makes getLong throw.
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        this.version = buf.getLong();
        this.minimumVersion = buf.getLong();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
