/*
 * Logs that one version of a file was removed. Only the header fields carry meaning, and the body
 * is filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A version of the file was removed.
 */
public class VersionRemoved extends Transaction {
    private static final long serialVersionUID = 4L;
    public static final byte TYPE = 4;
    private static final byte[] FILLER = new byte[BODY_SIZE];

    public VersionRemoved(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public VersionRemoved(ByteBuffer buf) {
        super(buf);
        buf.position(buf.position() + BODY_SIZE);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        // Fills the body so that toBytes produces a full RECORD_SIZE record.
        buf.put(FILLER);
    }

    @Override
    public String toString() {
        return "VersionRemoved[" + super.toString() + "]";
    }
}
