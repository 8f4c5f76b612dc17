/*
 * Records a point in a version reduction: the last file id reached, a starting entry number, an
 * entry count and the keep-block state. After the Transaction part it writes two ints in the
 * buffer's byte order, then the state byte and three zero filler bytes. That is 4 + 4 + 1 + 3 = 12
 * bytes, the same payload size as the other transactions here. The buffer constructor reads the
 * fields back in that same order.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionReductionPoint
        extends Transaction
        implements IVersionReductionTransaction {
    private static final long serialVersionUID = -2074243497775318196L;
    public static final byte TYPE = 2;
    /**
     * Only three filler bytes are needed because the two ints already take eight of the twelve
     * payload bytes.
     */
    private static final int FILLER_SIZE = 3;
    private static final byte[] FILLER = new byte[FILLER_SIZE];
    private final int startingEntryNumber;
    private final int numberOfEntries;
    private final byte keepBlockState;

    public VersionReductionPoint(long timestamp, FileId lastFileId, int startingEntryNumber,
            int numberOfEntries, byte keepBlockState) {
        super(timestamp, lastFileId);
        this.startingEntryNumber = startingEntryNumber;
        this.numberOfEntries = numberOfEntries;
        this.keepBlockState = keepBlockState;
    }

    public VersionReductionPoint(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Field order here must mirror toByteBuffer. Swapping the two getInt calls would silently
     * exchange start and count, since both are plain ints.
     */
    public VersionReductionPoint(ByteBuffer buf) {
        super(buf);
        this.startingEntryNumber = buf.getInt();
        this.numberOfEntries = buf.getInt();
        this.keepBlockState = buf.get();
        final int filler = buf.position();
        // Skips the three filler bytes. It throws if the buffer ends before them.
        buf.position(filler + FILLER_SIZE);
    }

    public int getStartingEntryNumber() {
        return startingEntryNumber;
    }

    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    @Override
    public byte getKeepBlockState() {
        return keepBlockState;
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        buf.putInt(startingEntryNumber);
        buf.putInt(numberOfEntries);
        buf.put(keepBlockState);
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        // Text fields follow the binary layout order: start, count, then state.
        buffer.append(",").append(startingEntryNumber);
        buffer.append(",").append(numberOfEntries);
        buffer.append(",").append(keepBlockState);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The prefix here is a fixed class name with no hash code, unlike the toString of the
        // sibling classes.
        buffer.append("VersionReductionPoint[");
        buffer.append(super.toString());
        buffer.append(", startingEntryNumber = ").append(startingEntryNumber);
        buffer.append(", numberOfEntries = ").append(numberOfEntries);
        buffer.append(", keepBlockState = ").append(keepBlockState);
        buffer.append("]");
        return buffer.toString();
    }
}
