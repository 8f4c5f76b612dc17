/*
 * Keeps the ordered list of restore jobs shown in the desktop, keyed by restore id, as models that
 * other code reaches through getInstance. setJobs rebuilds the list from a fresh job list, and
 * setRestoreStats sends live progress to the matching job model. Every access to the map holds its
 * lock.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public class RestoreJobQueueModel extends Model {

    private final static Logger log = Logger.getLogger(RestoreJobQueueModel.class.getName());

    private final LinkedHashMap<Long, RestoreJobModel> items = new LinkedHashMap<Long, RestoreJobModel>();
    /**
     * Set by the constructor, so getInstance returns the most recently created instance and is
     * only valid once one exists.
     */
    private static RestoreJobQueueModel self;

    public RestoreJobQueueModel() {
        self = this;
    }

    public static RestoreJobQueueModel getInstance() {
        assert self != null : "Unable to get RestoreJobQueueModel, instance not created yet.";
        return self;
    }

    public void setJobs(final List<RestoreJob> jobs, final ComputerListModel computers) {
        synchronized (items) {
            log.config(getClass().getSimpleName() + ":");
            // Existing models are kept aside so that a job with the same restore id reuses its
            // model, which keeps its observers and stats and gets the new job through setJob.
            final LinkedHashMap<Long, RestoreJobModel> oldJobs = new LinkedHashMap<Long, RestoreJobModel>();
            oldJobs.putAll(items);

            items.clear();

            for (RestoreJob job : jobs) {
                final ComputerModel source = computers.getComputer(job.getSourceId());
                final ComputerModel target = computers.getComputer(job.getTargetId());
                // A job whose source or target computer is not in the computer list is left out of
                // the queue entirely.
                if ((target != null) && (source != null)) {
                    log.config("  " + job);
                    RestoreJobModel jobModel = oldJobs.get(job.getRestoreId());
                    if (jobModel != null)
                        jobModel.setJob(job);
                    else
                        jobModel = new RestoreJobModel(job, source, target);
                    items.put(job.getRestoreId(), jobModel);
                }
            }
        }

        // Observers are notified after the lock is released.
        notifyUpdate();
    }

    public List<RestoreJobModel> list() {
        synchronized (items) {
            return new ArrayList<RestoreJobModel>(items.values());
        }
    }

    public boolean isEmpty() {
        synchronized (items) {
            return items.isEmpty();
        }
    }

    public boolean isRestoring(boolean includeLocal) {
        synchronized (items) {
            for (RestoreJobModel ri : this.items.values()) {
                // -- Don't include local restores?
                if (!includeLocal && ri.isLocalRestore()) {
                    continue;
                }

                // -- Is this restore active?
                if (ri.isRestoring()) {
                    return true;
                }
            }
            return false;
        }
    }

    public void setRestoreStats(final RestoreStats restoreStats) {
        synchronized (items) {
            final RestoreJobModel model = this.items.get(restoreStats.getRestoreId());
            // Stats for a restore id that is not in the queue are ignored.
            if (model != null) {
                model.setStats(restoreStats);
            }
        }
    }

}
