/*
 * Describes a copy job between a source guid and a target guid, adding a retention option for the
 * old archive and two manifest property sets to the task and progress tracking inherited from
 * CopyJob. Every constructor chains to the four-argument form. The destination is read from the
 * first queued task, and the property setters refill fields created once per job. toString
 * combines these fields with the inherited run state and byte and file counts.
 */
package com.ixlatra.common;

import com.renrilin.io.CopyJob;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.text.MessageFormat;
import java.util.Properties;

public class SourceManifestCopyJob extends CopyJob {

    private static final long serialVersionUID = -1331517170044349677L;

    private final long sourceGuid;
    private final long targetGuid;
    private final CopyJob.Option oldArchiveRetention;
    /**
     * Final and created here, so the setters below refill this same object rather than replace it,
     * and a reference taken earlier from the getter sees later updates.
     */
    private final Properties sourceManifestProperties = new Properties();
    private final Properties destinationManifestProperties = new Properties();

    public SourceManifestCopyJob(long sourceGuid, long targetGuid) {
        // Without an id one comes from UniqueId.generateId(), and without an option CONFLICT_ERROR
        // is used.
        this(UniqueId.generateId(), sourceGuid, targetGuid, CopyJob.Option.CONFLICT_ERROR);
    }

    public SourceManifestCopyJob(long id, long sourceGuid, long targetGuid) {
        this(id, sourceGuid, targetGuid, CopyJob.Option.CONFLICT_ERROR);
    }

    public SourceManifestCopyJob(long sourceGuid, long targetGuid, CopyJob.Option oldArchiveRetention) {
        this(UniqueId.generateId(), sourceGuid, targetGuid, oldArchiveRetention);
    }

    public SourceManifestCopyJob(long id, long sourceGuid, long targetGuid, CopyJob.Option oldArchiveRetention) {
        super(id);
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.oldArchiveRetention = oldArchiveRetention;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public String getDestination() {
        // Returns null when no task has been added yet, instead of failing on get(0).
        if (this.getTasks().isEmpty()) {
            return null;
        }
        // the destination is taken from the first task
        CopyTask task = this.getTasks().get(0);
        String destination = task.getDestination();
        return destination;
    }

    public CopyJob.Option getOldArchiveRetention() {
        return oldArchiveRetention;
    }

    public void setSourceManifestProperties(Properties another) {
        if (another == null) {
            return;
        }
        // A null argument returns above without clearing, so existing entries survive. Otherwise
        // the old entries are dropped before the copy, making this a replace, not a merge. Each
        // key is cast to String, so a non-String key throws ClassCastException.
        this.sourceManifestProperties.clear();
        for (Object element : another.keySet()) {
            String key = (String) element;
            String value = another.getProperty(key);
            this.sourceManifestProperties.setProperty(key, value);
        }
    }

    public Properties getSourceManifestProperties() {
        // Returns the live object, not a copy, so changes made through it alter this job's
        // properties.
        return sourceManifestProperties;
    }

    public Properties getDestinationManifestProperties() {
        return destinationManifestProperties;
    }

    public void setDestinationManifestProperties(Properties another) {
        if (another == null) {
            return;
        }
        this.destinationManifestProperties.clear();
        for (Object element : another.keySet()) {
            String key = (String) element;
            String value = another.getProperty(key);
            this.destinationManifestProperties.setProperty(key, value);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(", id=").append(this.getId());
        buffer.append(", sourceGuid=").append(this.sourceGuid);
        buffer.append(", targetGuid=").append(this.targetGuid);

        if (this.getFirstTask() != null)
            buffer.append(", task=").append(this.getFirstTask().toString());
        if (this.isRunning())
            buffer.append(", RUNNING");
        if (this.isDone())
            buffer.append(", DONE");
        if (this.isCanceled())
            buffer.append(", CANCELED");
        if (this.isPaused())
            buffer.append(", PAUSED");
        if (this.getDurationInMillis() > 0) {
            buffer.append(", dur=").append(Time.getLoggingElapsedTimeShortString(this.getDurationInMillis()));
        }
        if (this.getTotalNumBytes() > 0) {
            if (this.getTotalNumBytes() != this.getCompletedNumBytes()) {
                // While completed bytes differ from total bytes, this prints completed files and
                // size, then "of", then total files and size. Once the two byte counts are equal,
                // the branch below prints only the total files and size.
                buffer.append(MessageFormat.format(", {0} ({1}) of {2} ({3})", new Object[] { this.getCompletedNumFiles(), Formatter.getFileSizeString(this.getCompletedNumBytes()), this.getTotalNumFiles(), Formatter.getFileSizeString(this.getTotalNumBytes()) }));
            } else {
                buffer.append(MessageFormat.format(", {0} ({1})", new Object[] { this.getTotalNumFiles(), Formatter.getFileSizeString(this.getTotalNumBytes()) }));
            }
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
