package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A record of the transaction log: what changed in the manifest, when, and for which file. Every record has the
 * same length ({@link #RECORD_SIZE}): byte type, long timestamp, 16 byte file id, then {@link #BODY_SIZE} bytes that
 * each kind of transaction fills (with filler if it has less to say).
 */
public abstract class Transaction implements Serializable {
    private static final long serialVersionUID = -6339813186003811163L;

    public static final int BODY_SIZE = 12;
    public static final int RECORD_SIZE = 1 + 8 + MD5Value.LENGTH + BODY_SIZE;

    private final long timestamp;
    private final FileId fileId;

    protected Transaction(long timestamp, FileId fileId) {
        this.timestamp = timestamp;
        this.fileId = fileId;
    }

    /**
     * Reads the timestamp and file id (the type byte was read already).
     */
    protected Transaction(ByteBuffer buf) {
        this.timestamp = buf.getLong();
        this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
    }

    public abstract byte getTxType();

    /** Writes the {@link #BODY_SIZE} body bytes. */
    protected abstract void toByteBuffer(ByteBuffer buf);

    public long getTimestamp() {
        return timestamp;
    }

    public FileId getFileId() {
        return fileId;
    }

    public final byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(RECORD_SIZE);
        buf.put(getTxType());
        buf.putLong(timestamp);
        buf.put(fileId.array());
        toByteBuffer(buf);
        return buf.array();
    }

    /**
     * Reads one record (type byte first) at the buffer's position.
     * 
     * @return the transaction, or null for an unknown type (the record is skipped)
     */
    public static Transaction fromBytes(ByteBuffer buf) {
        int start = buf.position();
        byte type = buf.get();
        Transaction tx;
        switch (type) {
        case VersionAdded.TYPE:
            tx = new VersionAdded(buf);
            break;
        case VersionReductionPoint.TYPE:
            tx = new VersionReductionPoint(buf);
            break;
        case VersionReductionCompleted.TYPE:
            tx = new VersionReductionCompleted(buf);
            break;
        case VersionRemoved.TYPE:
            tx = new VersionRemoved(buf);
            break;
        case FileRemoved.TYPE:
            tx = new FileRemoved(buf);
            break;
        case MissingParent.TYPE:
            tx = new MissingParent(buf);
            break;
        case ManifestValidated.TYPE:
            tx = new ManifestValidated(buf);
            break;
        case FileTruncated.TYPE:
            tx = new FileTruncated(buf);
            break;
        case VersionReductionStarted.TYPE:
            tx = new VersionReductionStarted(buf);
            break;
        case CorruptionDetected.TYPE:
            tx = new CorruptionDetected(buf);
            break;
        default:
            tx = null;
        }
        buf.position(start + RECORD_SIZE);
        return tx;
    }

    public String toTLRecordString() {
        return getTxType() + "," + timestamp + "," + fileId;
    }

    @Override
    public String toString() {
        return "type=" + getTxType() + ", timestamp=" + timestamp + " (" + new Date(timestamp) + "), fileId=" + fileId;
    }
}
