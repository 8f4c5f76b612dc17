/*
 * Logs that a new version of a file was added. Only the header fields matter, and the body is
 * filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A new version of the file was saved (or its deletion recorded).
 */
public class VersionAdded extends Transaction {
    private static final long serialVersionUID = 1L;
    public static final byte TYPE = 1;
    /**
     * One shared filler array serves every instance, and put copies its bytes into each record
     * buffer.
     */
    private static final byte[] FILLER = new byte[BODY_SIZE];

    public VersionAdded(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public VersionAdded(ByteBuffer buf) {
        super(buf);
        buf.position(buf.position() + BODY_SIZE);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        buf.put(FILLER);
    }

    @Override
    public String toString() {
        return "VersionAdded[" + super.toString() + "]";
    }
}
