package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A record of a block manifest: the block number, the block's type (see {@link BlockType}), whether the block was
 * removed, and the keep state that version reduction marks kept blocks with (see {@link #isKeepState(byte)}).
 * <p>
 * Record bytes start with: long blockNumber, byte type, byte keepState, byte removed.
 */
public abstract class BlockRecord implements Serializable {
    private static final long serialVersionUID = 2650779014391608024L;

    /** Keep states alternate between reductions; 0 means never marked. */
    public static final byte KEEP_NONE = 0;
    public static final byte KEEP_STATE_1 = 1;
    public static final byte KEEP_STATE_2 = 2;

    protected static final int HEADER_SIZE = 8 + 1 + 1 + 1;

    private long blockNumber = -1L;
    private byte type = BlockType.UNKNOWN;
    private byte keepState = KEEP_NONE;
    private boolean removed;

    protected BlockRecord() {
    }

    protected BlockRecord(long blockNumber) {
        this.blockNumber = blockNumber;
    }

    protected BlockRecord(BlockRecord other) {
        this.blockNumber = other.blockNumber;
        this.type = other.type;
        this.keepState = other.keepState;
        this.removed = other.removed;
    }

    protected BlockRecord(ByteBuffer buf) {
        blockNumber = buf.getLong();
        type = buf.get();
        keepState = buf.get();
        removed = buf.get() != 0;
    }

    public static boolean isKeepState(byte keepState) {
        return keepState == KEEP_STATE_1 || keepState == KEEP_STATE_2;
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(long blockNumber) {
        this.blockNumber = blockNumber;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getKeepState() {
        return keepState;
    }

    public void setKeepState(byte keepState) {
        this.keepState = keepState;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /** The length of this record in a block manifest. */
    public abstract int getRecordLength();

    /** Writes this record as stored in a block manifest. */
    public void toRecordBytes(ByteBuffer buf) {
        buf.putLong(blockNumber);
        buf.put(type);
        buf.put(keepState);
        buf.put((byte) (removed ? 1 : 0));
    }

    @Override
    public String toString() {
        return "blockNumber=" + blockNumber + ", type=" + type + ", keep=" + keepState + (removed ? ", REMOVED" : "");
    }
}
