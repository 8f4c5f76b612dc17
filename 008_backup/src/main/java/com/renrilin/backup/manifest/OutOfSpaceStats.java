package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * Why an archive has no more room, with the allotted capacity, the space used and the space free (in bytes, -1 if
 * not known) at the time.
 */
public class OutOfSpaceStats implements Serializable {
    private static final long serialVersionUID = 1937484536893785052L;

    public enum OutOfSpaceReason {
        /** The archive reached the capacity allotted to the source. */
        ALLOTTED_CAPACITY_REACHED,
        /** The disk holding the archive is full. */
        DISK_FULL,
        /** The block data file reached its maximum size. */
        DATA_FILE_TOO_LARGE,
        /** Not enough free space to compact the block archive. */
        INSUFFICIENT_COMPACT_SPACE
    }

    private final OutOfSpaceReason reason;
    private long allotted = -1L;
    private long used = -1L;
    private long free = -1L;

    public OutOfSpaceStats(OutOfSpaceReason reason) {
        this.reason = reason;
    }

    public OutOfSpaceReason getReason() {
        return reason;
    }

    public long getAllotted() {
        return allotted;
    }

    public void setAllotted(long allotted) {
        this.allotted = allotted;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OutOfSpaceStats)) {
            return false;
        }
        OutOfSpaceStats o = (OutOfSpaceStats) obj;
        return reason == o.reason && allotted == o.allotted;
    }

    @Override
    public int hashCode() {
        return reason.hashCode() ^ (int) allotted;
    }

    @Override
    public String toString() {
        return "OutOfSpaceStats[" + reason + ", allotted=" + allotted + ", used=" + used + ", free=" + free + "]";
    }
}
