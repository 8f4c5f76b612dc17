package com.renrilin.backup.manifest;

import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.path.FileId;

import gnu.trove.TLongHashSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The full history of one file: every version with the blocks it is made of. Stored in the history data file as the
 * gzip of: 16 byte file id, int number of versions, then per version the version bytes, short handler id, long
 * metadata block number, int number of blocks and the block numbers.
 */
public class FileHistory extends VersionHistory {

    private Control control;

    public FileHistory(FileId fileId) {
        super(fileId);
    }

    public FileHistory(byte[] bytes) throws CompressionIOException {
        super(bytes);
    }

    /**
     * The control of the job using this history (may throttle or stop it); kept for the job's long walks.
     */
    public void setControl(Control control) {
        this.control = control;
    }


    public synchronized ByteBuffer toBytes() throws CompressionIOException {
        int len = 16 + 4;
        for (VersionData vd : versionDatas) {
            len += vd.toBytesLength();
        }
        ByteBuffer buf = ByteBuffer.allocate(len);
        buf.put(fileId.array());
        buf.putInt(versionDatas.size());
        for (VersionData vd : versionDatas) {
            vd.toBytes(buf);
        }
        return ByteBuffer.wrap(CompressUtility.compress(buf.array()));
    }

    /**
     * A new version data for this file; it is not part of the history until {@link #addVersionData(VersionData)}.
     */
    public VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, long[] blockNumbers) {
        return new VersionData(version, handlerId, metadataBlockNumber, blockNumbers);
    }

    /**
     * Adds the version, replacing one with the same timestamp.
     */
    public synchronized void addVersionData(VersionData versionData) {
        int i = indexOf(versionData.getTimestamp());
        if (i >= 0) {
            versionDatas.set(i, versionData);
        } else {
            versionDatas.add(-(i + 1), versionData);
        }
    }

    /**
     * Adds a deletion (a version without blocks) and returns it.
     */
    public synchronized VersionData addDeletedVersionData(Version version, short handlerId) {
        VersionData vd = new VersionData(version, handlerId, -1L, new long[0]);
        addVersionData(vd);
        return vd;
    }

    public synchronized VersionData getVersionData(long timestamp) {
        int i = indexOf(timestamp);
        return i >= 0 ? versionDatas.get(i) : null;
    }

    /**
     * @return the newest version, or null if there is none
     */
    public synchronized VersionData getLastVersionData() {
        return versionDatas.isEmpty() ? null : versionDatas.get(versionDatas.size() - 1);
    }

    public synchronized List<VersionData> getAllVersionDatas() {
        return new ArrayList<VersionData>(versionDatas);
    }

    public synchronized boolean removeVersionData(long timestamp) {
        int i = indexOf(timestamp);
        if (i >= 0) {
            versionDatas.remove(i);
            return true;
        }
        return false;
    }

    public synchronized void removeVersionDatas(Collection<VersionData> toRemove) {
        for (VersionData vd : toRemove) {
            removeVersionData(vd.getTimestamp());
        }
    }

    /**
     * @return a copy of the block numbers of the version with this timestamp, or null if there is no such version
     */
    public synchronized long[] getBlockList(long timestamp) {
        VersionData vd = getVersionData(timestamp);
        return vd != null ? vd.getBlockNumbers() : null;
    }

    /**
     * @return the blocks of the newest version that is not a deletion, or null if there is none
     */
    public synchronized long[] getLatestBlockList() {
        for (int i = versionDatas.size() - 1; i >= 0; i--) {
            VersionData vd = versionDatas.get(i);
            if (!vd.isDeleted()) {
                return vd.getBlockNumbers();
            }
        }
        return null;
    }

    /**
     * Every block used by any version, with the metadata blocks if asked.
     * 
     * @return the block numbers, or null if a version holds an invalid (negative) block number
     */
    public synchronized TLongHashSet getDistinctBlockNumbers(boolean includeMetadata) {
        TLongHashSet set = new TLongHashSet();
        for (VersionData vd : versionDatas) {
            for (long n : vd.blockNumbers()) {
                if (n < 0) {
                    return null;
                }
                set.add(n);
            }
            if (includeMetadata && vd.getMetadataBlockNumber() > -1) {
                set.add(vd.getMetadataBlockNumber());
            }
        }
        return set;
    }

    public synchronized TLongHashSet getMetadataBlockNumbers() {
        TLongHashSet set = new TLongHashSet();
        for (VersionData vd : versionDatas) {
            if (vd.getMetadataBlockNumber() > -1) {
                set.add(vd.getMetadataBlockNumber());
            }
        }
        return set;
    }

    /**
     * The versions that use any of the bad blocks (data or metadata).
     * 
     * @return the versions to remove, or null if no version that is not a deletion would be left
     */
    public synchronized List<VersionData> getVersionDatasWithBadBlocks(TLongHashSet badBlocks) {
        List<VersionData> bad = new ArrayList<VersionData>();
        int goodLeft = 0;
        for (VersionData vd : versionDatas) {
            boolean isBad = badBlocks.contains(vd.getMetadataBlockNumber());
            for (long n : vd.blockNumbers()) {
                if (isBad) {
                    break;
                }
                isBad = badBlocks.contains(n);
            }
            if (isBad) {
                bad.add(vd);
            } else if (!vd.isDeleted()) {
                goodLeft++;
            }
        }
        return (!bad.isEmpty() && goodLeft == 0) ? null : bad;
    }

    /**
     * Writes the history as text, one line per version.
     */
    public synchronized void dump(OutputStream out) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("FileHistory ").append(fileId).append(" #versions=").append(versionDatas.size()).append("\n");
        for (VersionData vd : versionDatas) {
            b.append("  ").append(vd.toFMFRecordString()).append(",handler=").append(vd.getHandlerId());
            b.append(",metadata=").append(vd.getMetadataBlockNumber()).append(",blocks=");
            long[] blocks = vd.blockNumbers();
            for (int i = 0; i < blocks.length; i++) {
                b.append(i > 0 ? " " : "").append(blocks[i]);
            }
            b.append("\n");
        }
        out.write(b.toString().getBytes("UTF-8"));
    }
}
