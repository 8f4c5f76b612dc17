package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupSource;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Watches how much room an archive has left: the capacity allotted to the source (for its archive alone or for all
 * its related archives together; -1 means no limit) and the free space of the disk holding it, less a reserve. Out of
 * space is reported to the source.
 */
public class CapacityManager {
    private static final Logger log = Logger.getLogger(CapacityManager.class.getName());

    /** Space kept free on the disk: 100 MB, or 1 GB for a hosted destination. */
    private static final long RESERVE = 100L * 1024 * 1024;
    private static final long HOSTED_RESERVE = 1024L * 1024 * 1024;
    /** How long a check stays good unless forced. */
    private static final long CHECK_INTERVAL = 60 * 1000L;

    private final BackupSource source;
    private final long reserve;
    private long allotted = -1L;
    private boolean allottedForAllRelated;
    private long estimatedFreeSpace = -1L;
    private OutOfSpaceStats outOfSpace;
    private long lastCheck;

    public CapacityManager(BackupSource source, boolean hostedDestination) {
        this.source = source;
        this.reserve = hostedDestination ? HOSTED_RESERVE : RESERVE;
    }

    public synchronized void setAllottedCapacity(long allotted, boolean allottedForAllRelated) {
        this.allotted = allotted;
        this.allottedForAllRelated = allottedForAllRelated;
        lastCheck = 0;
    }

    public void checkCapacity() {
        checkCapacity(true);
    }

    /**
     * Works out the free space (again if forced or the last check is old) and tells the source whether it is out of
     * space.
     * 
     * @return why the archive is out of space, or null if it has room
     */
    public OutOfSpaceStats checkCapacity(boolean force) {
        OutOfSpaceStats oos;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (!force && now - lastCheck < CHECK_INTERVAL) {
                return outOfSpace;
            }
            lastCheck = now;
            oos = calculate();
            outOfSpace = oos;
        }
        source.getStats().setEstimatedFreeSpace(estimatedFreeSpace);
        source.setOutOfSpace(oos);
        return oos;
    }

    private OutOfSpaceStats calculate() {
        File dir = new File(source.getManifestMgr().getManifestPath()).getAbsoluteFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        long diskFree = dir != null ? Math.max(0, dir.getUsableSpace() - reserve) : -1L;
        long used = -1L;
        long allottedFree = -1L;
        if (allotted >= 0) {
            try {
                used = allottedForAllRelated ? source.getSizeOfAllRelatedManifests() : source.getManifestMgr()
                        .getManifestSize();
            } catch (IOException e) {
                used = source.getManifestMgr().getManifestSize();
            }
            allottedFree = Math.max(0, allotted - used);
        }
        if (allottedFree >= 0 && (diskFree < 0 || allottedFree <= diskFree)) {
            estimatedFreeSpace = allottedFree;
        } else {
            estimatedFreeSpace = diskFree;
        }
        OutOfSpaceStats oos = null;
        if (allottedFree == 0) {
            oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
        } else if (diskFree == 0) {
            oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.DISK_FULL);
        }
        if (oos != null) {
            oos.setAllotted(allotted);
            oos.setUsed(used);
            oos.setFree(diskFree);
            log.info("Out of space: " + oos + ", " + source.getManifestMgr());
        }
        return oos;
    }

    public synchronized boolean hasSpace() {
        return outOfSpace == null;
    }

    /** The bytes the archive may still grow by, -1 if not known. */
    public synchronized long getEstimatedFreeSpace() {
        return estimatedFreeSpace;
    }

    @Override
    public synchronized String toString() {
        return "CapacityManager[allotted=" + allotted + ", allRelated=" + allottedForAllRelated + ", free="
                + estimatedFreeSpace + ", outOfSpace=" + outOfSpace + "]";
    }
}
