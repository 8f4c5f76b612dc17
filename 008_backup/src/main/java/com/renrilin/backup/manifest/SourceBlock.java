/*
 * Holds a source block's length, weak checksum and MD5 checksum, and turns them into and from a
 * fixed-length record that follows the BlockRecord header. A block can be built from values,
 * copied, read from a buffer, or made as a removed placeholder.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * A block of source data as the source knows it: its length and its weak (rolling) and strong (MD5) checksums.
 * Record bytes: the {@link BlockRecord} header, int sourceLength, int weakChecksum, 16 byte strong checksum.
 */
public class SourceBlock extends BlockRecord {
    private static final long serialVersionUID = -1757608066836407917L;

    /**
     * Every record is the same size: the header plus 24 bytes (two 4-byte ints and 16 checksum
     * bytes).
     */
    public static final int RECORD_LENGTH = HEADER_SIZE + 4 + 4 + MD5Value.LENGTH;

    private int sourceLength;
    private int weakChecksum;
    private MD5Value strongChecksum;

    public SourceBlock(int sourceLength, int weakChecksum, MD5Value strongChecksum) {
        this.sourceLength = sourceLength;
        this.weakChecksum = weakChecksum;
        this.strongChecksum = strongChecksum;
    }

    /** A removed block. */
    protected SourceBlock(long blockNumber) {
        super(blockNumber);
        // Setting MD5Value.NULL lets the removed block still write its 16 checksum bytes; its
        // length and weak checksum stay 0.
        strongChecksum = MD5Value.NULL;
        setRemoved(true);
    }

    public SourceBlock(SourceBlock other) {
        super(other);
        this.sourceLength = other.sourceLength;
        this.weakChecksum = other.weakChecksum;
        this.strongChecksum = other.strongChecksum;
    }

    public SourceBlock(ByteBuffer buf) {
        // The header is read first, then the fields in the same order toRecordBytes writes them,
        // so both must change together.
        super(buf);
        sourceLength = buf.getInt();
        weakChecksum = buf.getInt();
        strongChecksum = new MD5Value(MD5Value.getMD5Bytes(buf));
    }

    public int getSourceLength() {
        return sourceLength;
    }

    public int getWeakChecksum() {
        return weakChecksum;
    }

    public MD5Value getStrongChecksum() {
        return strongChecksum;
    }

    @Override
    public int getRecordLength() {
        return RECORD_LENGTH;
    }

    @Override
    public void toRecordBytes(ByteBuffer buf) {
        super.toRecordBytes(buf);
        buf.putInt(sourceLength);
        buf.putInt(weakChecksum);
        // A null checksum is written as MD5Value.NULL, so the record keeps RECORD_LENGTH.
        buf.put((strongChecksum != null ? strongChecksum : MD5Value.NULL).array());
    }

    @Override
    public String toString() {
        return "SourceBlock[" + super.toString() + ", sourceLength=" + sourceLength + ", weak=" + weakChecksum
                + ", strong=" + strongChecksum + "]";
    }
}
