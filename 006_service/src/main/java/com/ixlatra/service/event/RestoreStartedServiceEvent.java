/*
 * Wraps the restore job that has just started so subscribers can read it. The job reference is set
 * once in the constructor and returned unchanged.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Posted when a restore job starts.
 */
public class RestoreStartedServiceEvent implements IServiceEvent {

    private final RestoreJob restoreJob;

    public RestoreStartedServiceEvent(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public String toString() {
        return "RestoreStartedServiceEvent [restoreJob=" + restoreJob + "]";
    }
}
