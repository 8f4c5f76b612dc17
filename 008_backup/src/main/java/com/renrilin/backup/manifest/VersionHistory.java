package com.renrilin.backup.manifest;

import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The versions of one file, oldest first, read from the file's history bytes (see {@link FileHistory}).
 */
public class VersionHistory {

    protected final FileId fileId;

    /** Sorted by timestamp, one entry per timestamp. */
    protected final List<VersionData> versionDatas;

    protected VersionHistory(FileId fileId) {
        this.fileId = fileId;
        this.versionDatas = new ArrayList<VersionData>();
    }

    /**
     * Reads a file history as stored in the history data file: gzip of the 16 byte file id, the number of versions,
     * then each version's data.
     */
    public VersionHistory(byte[] bytes) throws CompressionIOException {
        ByteBuffer buf = ByteBuffer.wrap(CompressUtility.uncompress(bytes));
        byte[] id = new byte[16];
        buf.get(id);
        fileId = new FileId(id);
        int n = buf.getInt();
        versionDatas = new ArrayList<VersionData>(n);
        for (int i = 0; i < n; i++) {
            versionDatas.add(new VersionData(buf));
        }
    }

    public FileId getFileId() {
        return fileId;
    }

    /**
     * @return the version with exactly this timestamp, or null
     */
    public synchronized Version getVersion(long timestamp) {
        int i = indexOf(timestamp);
        return i >= 0 ? versionDatas.get(i) : null;
    }

    /**
     * @return the most recent version not after the timestamp, or null if all are later
     */
    public synchronized Version getClosestVersion(long timestamp) {
        int i = indexOf(timestamp);
        if (i >= 0) {
            return versionDatas.get(i);
        }
        int before = -(i + 1) - 1;
        return before >= 0 ? versionDatas.get(before) : null;
    }

    /**
     * @return the most recent version not after the timestamp that is not a deletion, or null
     */
    public synchronized Version getClosestNonDeletedVersion(long timestamp) {
        for (int i = versionDatas.size() - 1; i >= 0; i--) {
            VersionData v = versionDatas.get(i);
            if (v.getTimestamp() <= timestamp && !v.isDeleted()) {
                return v;
            }
        }
        return null;
    }

    public synchronized Collection<Version> getAllVersions() {
        return new ArrayList<Version>(versionDatas);
    }

    public synchronized int getNumVersions() {
        return versionDatas.size();
    }

    /**
     * Binary search by timestamp: the index, or -(insertion point) - 1.
     */
    protected final int indexOf(long timestamp) {
        int lo = 0;
        int hi = versionDatas.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long ts = versionDatas.get(mid).getTimestamp();
            if (ts < timestamp) {
                lo = mid + 1;
            } else if (ts > timestamp) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -(lo + 1);
    }

    @Override
    public synchronized String toString() {
        return getClass().getSimpleName() + "[" + fileId + ", #versions=" + versionDatas.size() + "]";
    }
}
