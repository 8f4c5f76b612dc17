package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * A block as stored in a block archive: the source block plus the stored (compressed and/or encrypted) length, the
 * checksum of the stored bytes and where they start in the block data file. Record bytes: the {@link SourceBlock}
 * record, int backupLength, 16 byte backup checksum, long bdfPosition.
 */
public class BackupBlock extends SourceBlock {
    private static final long serialVersionUID = 8018880689004313563L;

    public static final int RECORD_LENGTH = SourceBlock.RECORD_LENGTH + 4 + MD5Value.LENGTH + 8;

    private int backupLength;
    private MD5Value backupChecksum;
    private long bdfPosition = -1L;

    public BackupBlock(SourceBlock sourceBlock, int backupLength, MD5Value backupChecksum) {
        super(sourceBlock);
        this.backupLength = backupLength;
        this.backupChecksum = backupChecksum;
    }

    public BackupBlock(BackupBlock other) {
        super(other);
        this.backupLength = other.backupLength;
        this.backupChecksum = other.backupChecksum;
        this.bdfPosition = other.bdfPosition;
    }

    /** A removed block. */
    protected BackupBlock(long blockNumber) {
        super(blockNumber);
        backupChecksum = MD5Value.NULL;
    }

    public BackupBlock(ByteBuffer buf) {
        super(buf);
        backupLength = buf.getInt();
        backupChecksum = new MD5Value(MD5Value.getMD5Bytes(buf));
        bdfPosition = buf.getLong();
    }

    public int getBackupLength() {
        return backupLength;
    }

    protected void setBackupLength(int backupLength) {
        this.backupLength = backupLength;
    }

    public MD5Value getBackupChecksum() {
        return backupChecksum;
    }

    public long getBdfPosition() {
        return bdfPosition;
    }

    public void setBdfPosition(long bdfPosition) {
        this.bdfPosition = bdfPosition;
    }

    @Override
    public int getRecordLength() {
        return RECORD_LENGTH;
    }

    @Override
    public void toRecordBytes(ByteBuffer buf) {
        super.toRecordBytes(buf);
        buf.putInt(backupLength);
        buf.put((backupChecksum != null ? backupChecksum : MD5Value.NULL).array());
        buf.putLong(bdfPosition);
    }

    @Override
    public String toString() {
        return "BackupBlock[" + super.toString() + ", backupLength=" + backupLength + ", backupChecksum="
                + backupChecksum + ", bdfPosition=" + bdfPosition + "]";
    }
}
