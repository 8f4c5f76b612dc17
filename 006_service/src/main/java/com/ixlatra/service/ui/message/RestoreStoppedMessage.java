/*
 * Reports a stopped restore with its source and target ids, plus the last restore stats and job
 * when known. The target flag of the base message is derived from the stats rather than passed in.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * A restore between a source and a target has stopped; carries its last stats and its job, either may be null.
 */
public class RestoreStoppedMessage extends BackupMessage {

    private static final long serialVersionUID = 1326465509835559011L;

    private RestoreStats restoreStats;
    private RestoreJob restoreJob;

    public RestoreStoppedMessage() {
    }

    public RestoreStoppedMessage(long sourceId, long targetId, RestoreStats restoreStats, RestoreJob restoreJob) {
        // A null stats object gives false; otherwise the flag is whatever isBackupTarget returns,
        // e.g. stats reporting a backup target give true.
        super(sourceId, targetId, restoreStats != null && restoreStats.isBackupTarget());
        this.restoreStats = restoreStats;
        this.restoreJob = restoreJob;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    /**
     * Copies the base fields, then shares the stats and job objects of the other message.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        RestoreStoppedMessage msg = (RestoreStoppedMessage) o;
        this.restoreStats = msg.restoreStats;
        this.restoreJob = msg.restoreJob;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
