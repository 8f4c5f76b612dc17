package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.CompactStats;

import java.io.Serializable;

/**
 * The progress of archive maintenance of one backup, as shown to the user and sent to the other side: whether it
 * runs, the reduce state, and the progress of each step (verify blocks, then steps 1 to 5 of a version reduction).
 */
public class ArchiveMaintenanceStats implements Serializable {
    private static final long serialVersionUID = -2318563468131286766L;

    private final long sourceId;
    private final long targetId;
    private boolean running;
    private ReduceState reduceState;
    private boolean reduceStateChanged;
    private boolean reductionCompleted;
    private boolean verifyingBlocks;
    private boolean cache;
    private boolean sendRemote;
    private long duration;
    private CompactStats compactStats;

    private final StepStats verify = new StepStats();
    private final StepStats[] steps = { new StepStats(), new StepStats(), new StepStats(), new StepStats(),
            new StepStats() };
    private StepStats current = verify;

    public ArchiveMaintenanceStats(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            verifyingBlocks = false;
        }
    }

    public synchronized ReduceState getReduceState() {
        return reduceState;
    }

    public synchronized void setReduceState(ReduceState reduceState) {
        this.reduceState = reduceState;
    }

    public synchronized boolean isReduceStateChanged() {
        return reduceStateChanged;
    }

    public synchronized void setReduceStateChanged(boolean reduceStateChanged) {
        this.reduceStateChanged = reduceStateChanged;
    }

    public synchronized boolean isReductionCompleted() {
        return reductionCompleted;
    }

    public synchronized void setReductionCompleted(boolean reductionCompleted) {
        this.reductionCompleted = reductionCompleted;
    }

    public synchronized boolean isVerifyingBlocks() {
        return verifyingBlocks;
    }

    public synchronized void setVerifyingBlocks(boolean verifyingBlocks) {
        this.verifyingBlocks = verifyingBlocks;
    }

    /** True for the maintenance of the backing up side's cache rather than of the archive. */
    public synchronized boolean isCache() {
        return cache;
    }

    public synchronized void setCache(boolean cache) {
        this.cache = cache;
    }

    public synchronized boolean isSendRemote() {
        return sendRemote;
    }

    public synchronized void setSendRemote(boolean sendRemote) {
        this.sendRemote = sendRemote;
    }

    /** The time the maintenance has run so far, over all its runs (ms). */
    public synchronized long getDuration() {
        return duration;
    }

    public synchronized void setDuration(long duration) {
        this.duration = duration;
    }

    public synchronized CompactStats getCompactStats() {
        return compactStats;
    }

    public synchronized void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    public synchronized StepStats verify() {
        return current = verify;
    }

    public synchronized StepStats step1() {
        return current = steps[0];
    }

    public synchronized StepStats step2() {
        return current = steps[1];
    }

    public synchronized StepStats step3() {
        return current = steps[2];
    }

    public synchronized StepStats step4() {
        return current = steps[3];
    }

    public synchronized StepStats step5() {
        return current = steps[4];
    }

    /** The step last worked on. */
    public synchronized StepStats getCurrentStepStats() {
        return current;
    }

    @Override
    public synchronized String toString() {
        return "ArchiveMaintenanceStats[" + sourceId + "-" + targetId + ", running=" + running + ", reduceState="
                + reduceState + ", verifyingBlocks=" + verifyingBlocks + ", cache=" + cache + ", duration=" + duration
                + ", current=" + current + ", compactStats=" + compactStats + "]";
    }

    /**
     * Progress of one step: units done out of a total, from a start (a resumed step starts past 0), and when it began.
     */
    public static class StepStats implements Serializable {
        private static final long serialVersionUID = 3006283407587616452L;

        private long total;
        private long start;
        private long numCompleted;
        private long startTime;

        /** Starts (again) from nothing done. */
        public synchronized void start() {
            startTime = System.currentTimeMillis();
            start = 0;
            numCompleted = 0;
        }

        public synchronized void setTotal(long total) {
            this.total = total;
        }

        /** Units done before this run (counted as done, not in the rate). */
        public synchronized void setStart(long start) {
            this.start = start;
        }

        public synchronized void adjustNumCompleted(long n) {
            numCompleted += n;
        }

        public synchronized long getNumCompleted() {
            return start + numCompleted;
        }

        public synchronized long getTotal() {
            return total;
        }

        /** e.g. "42%". */
        public synchronized String getProgressPercent() {
            long pct = total > 0 ? Math.min(100, (start + numCompleted) * 100 / total) : 0;
            return pct + "%";
        }

        /** From the rate so far; 0 if not known. */
        public synchronized double getEstimatedTimeRemainingInSeconds() {
            long elapsed = System.currentTimeMillis() - startTime;
            long left = total - start - numCompleted;
            if (numCompleted <= 0 || elapsed <= 0 || left <= 0) {
                return 0;
            }
            return (elapsed / 1000.0) * left / numCompleted;
        }

        @Override
        public synchronized String toString() {
            return "StepStats[" + getNumCompleted() + "/" + total + "]";
        }
    }
}
