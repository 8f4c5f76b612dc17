/*
 * Marks the point in the transaction log where the manifest was found valid. It names no file, so
 * it uses the root id, and its body is filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * The manifest was found to match its other side; the log starts again from this record.
 */
public class ManifestValidated extends Transaction {
    private static final long serialVersionUID = 7L;
    public static final byte TYPE = 7;
    private static final byte[] FILLER = new byte[BODY_SIZE];

    public ManifestValidated(long timestamp) {
        super(timestamp, FileId.ROOT_ID);
    }

    public ManifestValidated(ByteBuffer buf) {
        super(buf);
        // Skips the filler, leaving the buffer at the end of this record.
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
        return "ManifestValidated[" + super.toString() + "]";
    }
}
