/*
 * Logs that a file and all its versions were removed. The body holds no data, so only the type,
 * timestamp and file id carry meaning.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * The file and all its versions were removed.
 */
public class FileRemoved extends Transaction {
    private static final long serialVersionUID = 5L;
    public static final byte TYPE = 5;
    private static final byte[] FILLER = new byte[BODY_SIZE];

    public FileRemoved(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public FileRemoved(ByteBuffer buf) {
        super(buf);
        // Skips the unused body so the buffer ends at the end of this record.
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
        return "FileRemoved[" + super.toString() + "]";
    }
}
