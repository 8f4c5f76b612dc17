/*
 * Returns the restore job list beside the base response errors; the list is null until setJobs is
 * called.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

import java.util.List;

/**
 * The restore jobs in the service's queue.
 */
public class RestoreJobsResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -7058647091890314542L;

    private List<RestoreJob> jobs;

    public List<RestoreJob> getJobs() {
        return jobs;
    }

    public void setJobs(List<RestoreJob> jobs) {
        this.jobs = jobs;
    }

    /**
     * Base response first, then the list reference, which both messages then share.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.jobs = ((RestoreJobsResponseMessage) o).jobs;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * With no list set, the text ends in "jobs=null".
     */
    @Override
    public String toString() {
        return super.toString() + "[ jobs=" + jobs + " ]";
    }
}
