/*
 * Records the counts of bad files and bad blocks that maintenance found, as one fixed-size
 * transaction log record. The two counts make up the whole body. toByteBuffer writes them and the
 * buffer constructor reads them back in the same order.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Maintenance found bad files and blocks in the archive. Body: int number of bad files, long number of bad blocks.
 */
public class CorruptionDetected extends Transaction {
    private static final long serialVersionUID = 10L;
    public static final byte TYPE = 10;

    private final int numBadFiles;
    private final long numBadBlocks;

    public CorruptionDetected(long timestamp, int numBadFiles, long numBadBlocks) {
        // The record concerns the archive as a whole rather than one file, so it carries the root
        // file id.
        super(timestamp, FileId.ROOT_ID);
        this.numBadFiles = numBadFiles;
        this.numBadBlocks = numBadBlocks;
    }

    public CorruptionDetected(ByteBuffer buf) {
        super(buf);
        // Must read in the order toByteBuffer writes: the int, then the long.
        numBadFiles = buf.getInt();
        numBadBlocks = buf.getLong();
    }

    public int getNumBadFiles() {
        return numBadFiles;
    }

    public long getNumBadBlocks() {
        return numBadBlocks;
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        // The 4-byte int plus the 8-byte long fill all 12 body bytes, so no filler is needed.
        buf.putInt(numBadFiles);
        buf.putLong(numBadBlocks);
    }

    @Override
    public String toTLRecordString() {
        return super.toTLRecordString() + "," + numBadFiles + "," + numBadBlocks;
    }

    @Override
    public String toString() {
        return "CorruptionDetected[" + super.toString() + ", numBadFiles=" + numBadFiles + ", numBadBlocks="
                + numBadBlocks + "]";
    }
}
