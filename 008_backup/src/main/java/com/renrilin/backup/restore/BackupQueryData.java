/*
 * Immutable, serializable query for the manifest information about one file in one source/target
 * archive. It holds the source and target ids, the file id, a point in time and whether deleted
 * entries count. getBackupId pairs the two ids, and toString renders the time as a readable date.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Formatter;

import java.io.Serializable;
import java.util.Date;

/**
 * Used for querying for file information for manifest entries. Includes BackupIds, the timestamp and the fileId
 * for which to search for.
 * 
 */
public class BackupQueryData implements Serializable {

    private static final long serialVersionUID = -4038104131497063355L;

    /**
     * sourceId and targetId are stored apart and only combined into a BackupId on demand.
     */
    private final long sourceId;
    private final long targetId;
    private final FileId fileId;
    /**
     * A timestamp of 0 is rendered by toString as the current date.
     */
    private final long timestamp;
    private final boolean includeDeleted;

    public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.fileId = fileId;
        this.timestamp = timestamp;
        this.includeDeleted = includeDeleted;
    }

    public BackupId getBackupId() {
        // A new BackupId is built from the pair on each call rather than stored.
        return new BackupId(sourceId, targetId);
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public FileId getFileId() {
        return fileId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BackupQueryData[");
        buffer.append(getBackupId());
        buffer.append(", fileId = ").append(fileId);
        buffer.append(", timestamp = ").append(timestamp);
        // With timestamp 0, the line shows today's date in Formatter's default format. Any other
        // value is shown as MM/dd/yy, for example 03/14/21.
        if (timestamp == 0) {
            buffer.append(", date = ").append(Formatter.getDateString(new Date()));
        }
        else {
            buffer.append(", date = ").append(Formatter.getDateString(timestamp, "MM/dd/yy"));
        }
        buffer.append(", includeDeleted = ").append(includeDeleted);
        buffer.append("]");
        return buffer.toString();
    }
}
