/*
 * Version holds one file version's backup time, source timestamps, length, checksum and type, and
 * converts it to and from a fixed-size byte form. Versions are built from raw values, from a
 * FileStat, as copies, or by reading a buffer; toVersionBytes writes the fields in the same order
 * the ByteBuffer constructor reads them. Ordering looks only at the backup timestamp, while
 * equality compares every field. A version becomes a deletion in place through deleted(), which
 * isDeleted() then reports.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * One version of a file: when it was backed up, the source file's last modified time, length and checksum, and the
 * file type. A deleted version records the time the file was found deleted.
 * <p>
 * Version bytes (41): long timestamp, long sourceLastModified, long sourceLength, 16 byte checksum, byte fileType.
 * A deleted version has a sourceLastModified of {@link #DELETED}.
 */
public class Version implements Comparable<Version>, Serializable {
    private static final long serialVersionUID = 5480541183404187263L;

    /**
     * Three longs take 24 bytes, then the checksum bytes, then one type byte; toVersionBytes
     * allocates exactly this many bytes.
     */
    public static final int VERSION_BYTES_LENGTH = 8 + 8 + 8 + MD5Value.LENGTH + 1;

    /**
     * Kept in sourceLastModified rather than in a separate flag, so it adds nothing to the byte
     * form.
     */
    public static final long DELETED = -1L;

    private long timestamp;
    private long sourceLastModified;
    private long sourceLength;
    private MD5Value sourceChecksum;
    private byte fileType;

    public Version(long timestamp, long sourceLastModified, long sourceLength, MD5Value sourceChecksum, byte fileType) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceLastModified;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceChecksum;
        this.fileType = fileType;
    }

    /**
     * A version of the file as it is now; directories have no length.
     */
    public Version(long timestamp, FileStat fileStat) {
        // A directory's length is taken as 0 whatever fileStat reports, and the checksum starts
        // null until setSourceChecksum supplies it.
        this(timestamp, fileStat.lastModified(), fileStat.isDirectory() ? 0 : fileStat.length(), null, fileStat
                .getFileType());
    }

    public Version(Version other) {
        // The checksum reference is shared with the other version, not rebuilt.
        this(other.timestamp, other.sourceLastModified, other.sourceLength, other.sourceChecksum, other.fileType);
    }

    /**
     * Reads the version bytes at the buffer's position and moves past them.
     */
    public Version(ByteBuffer buf) {
        timestamp = buf.getLong();
        sourceLastModified = buf.getLong();
        sourceLength = buf.getLong();
        byte[] md5 = MD5Value.getMD5Bytes(buf);
        // An all-zero checksum is read back as null; toVersionBytes writes MD5Value.NULL's bytes
        // for a null checksum.
        sourceChecksum = isZero(md5) ? null : new MD5Value(md5);
        fileType = buf.get();
    }

    public Version(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    private static boolean isZero(byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public void setSourceLastModified(long sourceLastModified) {
        this.sourceLastModified = sourceLastModified;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public void setSourceChecksum(MD5Value sourceChecksum) {
        this.sourceChecksum = sourceChecksum;
    }

    public byte getFileType() {
        return fileType;
    }

    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }

    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }

    public boolean isDeleted() {
        return sourceLastModified == DELETED;
    }

    /**
     * Makes this a deletion found at the given time.
     */
    public void deleted(long timestamp) {
        // Length, checksum and file type keep their old values; only the two time fields change.
        this.timestamp = timestamp;
        this.sourceLastModified = DELETED;
    }

    public int toVersionBytesLength() {
        return VERSION_BYTES_LENGTH;
    }

    public void toVersionBytes(ByteBuffer buf) {
        buf.putLong(timestamp);
        buf.putLong(sourceLastModified);
        buf.putLong(sourceLength);
        // The buffer needs VERSION_BYTES_LENGTH bytes left from its position; each put moves the
        // position on.
        buf.put(sourceChecksum != null ? sourceChecksum.array() : MD5Value.NULL.array());
        buf.put(fileType);
    }

    public byte[] toVersionBytes() {
        ByteBuffer buf = ByteBuffer.allocate(VERSION_BYTES_LENGTH);
        toVersionBytes(buf);
        return buf.array();
    }

    /**
     * Orders by backup time.
     */
    public int compareTo(Version o) {
        // Compares rather than subtracting, because a long difference cast to int could flip sign.
        // Two versions with the same timestamp compare as 0 even when their other fields differ.
        return timestamp < o.timestamp ? -1 : (timestamp == o.timestamp ? 0 : 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Version)) {
            return false;
        }
        Version v = (Version) obj;
        return timestamp == v.timestamp && sourceLastModified == v.sourceLastModified && sourceLength == v.sourceLength
                && fileType == v.fileType
                && (sourceChecksum == null ? v.sourceChecksum == null : sourceChecksum.equals(v.sourceChecksum));
    }

    @Override
    public int hashCode() {
        // Built from the timestamp alone, which equal versions always share, so it agrees with
        // equals.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    public String toFMFRecordString() {
        StringBuilder b = new StringBuilder();
        b.append(timestamp).append(",").append(sourceLastModified).append(",").append(sourceLength);
        // A null checksum is appended as the text "null".
        b.append(",").append(sourceChecksum).append(",").append(fileType);
        return b.toString();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Version[");
        b.append(timestamp).append(" (").append(new Date(timestamp)).append(")");
        // A deletion shows DELETED in place of the marker value in lastModified.
        if (isDeleted()) {
            b.append(", DELETED");
        } else {
            b.append(", lastModified=").append(sourceLastModified);
        }
        b.append(", length=").append(sourceLength);
        b.append(", checksum=").append(sourceChecksum);
        b.append(", type=").append(fileType);
        b.append("]");
        return b.toString();
    }
}
