package com.renrilin.backup.manifest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A version as kept in a file history: the version plus the id of the handler that saved it, the block holding the
 * file's metadata (-1 for none) and the numbers of the blocks that make up the file's data, in order.
 */
public class VersionData extends Version {
    private static final long serialVersionUID = -3161637316566451302L;

    private final short handlerId;
    private long metadataBlockNumber;
    private final long[] blockNumbers;

    VersionData(Version version, short handlerId, long metadataBlockNumber, long[] blockNumbers) {
        super(version);
        this.handlerId = handlerId;
        this.metadataBlockNumber = metadataBlockNumber;
        this.blockNumbers = blockNumbers != null ? blockNumbers : new long[0];
    }

    /**
     * Reads what {@link #toBytes(ByteBuffer)} wrote.
     */
    VersionData(ByteBuffer buf) {
        super(buf);
        handlerId = buf.getShort();
        metadataBlockNumber = buf.getLong();
        int n = buf.getInt();
        blockNumbers = new long[n];
        for (int i = 0; i < n; i++) {
            blockNumbers[i] = buf.getLong();
        }
    }

    int toBytesLength() {
        return VERSION_BYTES_LENGTH + 2 + 8 + 4 + 8 * blockNumbers.length;
    }

    void toBytes(ByteBuffer buf) {
        toVersionBytes(buf);
        buf.putShort(handlerId);
        buf.putLong(metadataBlockNumber);
        buf.putInt(blockNumbers.length);
        for (long n : blockNumbers) {
            buf.putLong(n);
        }
    }

    public short getHandlerId() {
        return handlerId;
    }

    public long getMetadataBlockNumber() {
        return metadataBlockNumber;
    }

    public void setMetadataBlockNumber(long metadataBlockNumber) {
        this.metadataBlockNumber = metadataBlockNumber;
    }

    /**
     * The data blocks of this version (the array itself, not a copy).
     */
    long[] blockNumbers() {
        return blockNumbers;
    }

    public long[] getBlockNumbers() {
        return Arrays.copyOf(blockNumbers, blockNumbers.length);
    }

    public int getNumBlocks() {
        return blockNumbers.length;
    }

    @Override
    public String toString() {
        return "VersionData[" + super.toString() + ", handlerId=" + handlerId + ", metadataBlock="
                + metadataBlockNumber + ", #blocks=" + blockNumbers.length + "]";
    }
}
