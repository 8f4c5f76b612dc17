/*
 * Wraps one RestoreJob together with the source and target computers and the latest live
 * RestoreStats for that job, giving views a single object to observe. Most getters delegate to the
 * job. While a restore is running, the progress counters come from the stats instead. setJob and
 * setStats replace their data and notify observers, while equality, hashing, ordering and the text
 * form all follow the wrapped job.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.utils.FileUtils;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.path.Path;
import com.renrilin.utils.MathUtils;

import java.util.Collection;

public class RestoreJobModel extends Model implements Comparable<RestoreJobModel> {

    private final ComputerModel target;
    private final ComputerModel source;
    /**
     * Not final, because the queue model swaps in a newer job object for the same restore id to
     * keep the model and its observers.
     */
    private RestoreJob job;
    private RestoreStats stats;

    public RestoreJobModel(
        final RestoreJob job,
        final ComputerModel source,
        final ComputerModel target) {
        assert target != null;
        assert source != null;
        assert job != null;

        this.target = target;
        this.source = source;
        this.job = job;
    }

    public long getId() {
        return job.getRestoreId();
    }

    public void setJob(final RestoreJob job) {
        assert job != null;
        this.job = job;
        notifyUpdate();
    }

    public long getTargetId() {
        return job.getTargetId();
    }

    public long getSourcetId() {
        return job.getSourceId();
    }

    public ComputerModel getTarget() {
        return target;
    }

    public ComputerModel getSource() {
        return source;
    }

    public String getRestorePath() {
        return job.getRestorePath();
    }

    public boolean isOverwrite() {
        return job.isOverwrite();
    }

    public boolean isLocalRestore() {
        return job.isLocalRestore();
    }

    public boolean isValidate() {
        return job.isValidate();
    }

    public int getNumFilesToRestore() {
        return job.getNumFilesToRestore();
    }

    public long getNumBytesToRestore() {
        return job.getNumBytesToRestore();
    }

    public int getNumFilesRestored() {
        // Live stats are used only while they report restoring; otherwise the count stored in the
        // job is returned.
        return (stats != null && isRestoring()) ? stats.getNumFilesRestored() : job.getNumFilesRestored();
    }

    public long getNumBytesRestored() {
        return (stats != null && isRestoring()) ? stats.getNumBytesRestored() : job.getNumBytesRestored();
    }

    public boolean isCompleted() {
        return job.isCompleted();
    }

    public Long getCompletedTimeInMillis() {
        return job.getCompletedTimeInMillis();
    }

    public boolean isIncludeDeleted() {
        return job.isIncludeDeleted();
    }

    public RestoreStats getStats() {
        return stats;
    }

    public void setStats(final RestoreStats stats) {
        this.stats = stats;
        notifyUpdate();
    }

    public double getCompletionRatio() {
        // A completed job reports 1.0 whatever its counters say.
        if (isCompleted()) {
            return 1.0;
        } else {
            double ratio = MathUtils.getRatio(getNumBytesRestored(), getNumBytesToRestore());
            // The ratio is clamped to the range 0 to 1, so 150 bytes restored out of 100 gives 1.0
            // and a negative ratio gives 0.0.
            ratio = Math.max(ratio, 0.0);
            ratio = Math.min(ratio, 1.0);
            return ratio;
        }
    }

    public boolean isRestoring() {
        return stats != null ? stats.isRestoring() : false;
    }

    public int compareTo(RestoreJobModel o) {
        return job.compareTo(o.job);
    }

    @Override
    public int hashCode() {
        return job.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two models are equal when their jobs are equal, whatever computer models or stats they
        // hold.
        return obj instanceof RestoreJobModel && job.equals(((RestoreJobModel) obj).job);
    }

    @Override
    public String toString() {
        return job.toString();
    }

    public String getFileListString() {
        Collection<Path> paths = job.getAllTopLevelPaths();
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        // Joins the abbreviated names of the top-level paths with ", ", for example "Documents,
        // Photos"; no paths gives an empty string.
        for (Path path : paths) {
            if (!first) {
                first = false;
                buf.append(", ");
            }
            first = false;
            String name = FileUtils.getAbbreviatedPath(path.getName());
            buf.append(name);
        }
        return buf.toString();
    }
}
