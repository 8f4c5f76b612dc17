/*
 * Peer message carrying one target guid, turned into bytes and back as exactly eight bytes.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCBackupLastConnectedMessage extends PeerMessage implements ICPCMessage {

    private static final long serialVersionUID = 3590438778707931099L;

    private long targetGuid;

    public CPCBackupLastConnectedMessage() {
    }

    public CPCBackupLastConnectedMessage(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public void fromBytes(byte[] bytes) {
        // Reads the first eight bytes as a big-endian long, ByteBuffer's default order; fewer than
        // eight bytes throws BufferUnderflowException.
        ByteBuffer b = ByteBuffer.wrap(bytes);
        this.targetGuid = b.getLong();
    }

    public byte[] toBytes() {
        // Eight bytes is the size of one long, which matches what fromBytes reads.
        ByteBuffer b = ByteBuffer.allocate(8);
        b.putLong(this.targetGuid);
        return b.array();
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
