/*
 * Logs that a file was dropped from the manifest. The body is filler, so the record says only the
 * type, timestamp and file id.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * The file was dropped from the manifest (e.g. found bad).
 */
public class FileTruncated extends Transaction {
    private static final long serialVersionUID = 8L;
    public static final byte TYPE = 8;
    private static final byte[] FILLER = new byte[BODY_SIZE];

    public FileTruncated(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public FileTruncated(ByteBuffer buf) {
        super(buf);
        // Steps over the BODY_SIZE filler bytes, whose contents are never read back.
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
        return "FileTruncated[" + super.toString() + "]";
    }
}
