/*
 * Periodic check that walks the restore job queue and requests stats for each restoring job not
 * already waiting on an answer. A job id enters the waiting set when requested and leaves it when
 * receive is called with it; the request names the job's source and target.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks the service for the stats of each restore that is running; a restore is asked again only
 * after its last answer came back.
 */
public class RestoreStatsPoller implements ISystemCheck {

    private final Services services;
    private final RestoreJobQueueModel queue;
    private final long period;

    private final Set<Long> waiting = new HashSet<Long>();

    public RestoreStatsPoller(Services services, RestoreJobQueueModel queue, DesktopProperties properties) {
        this.services = services;
        this.queue = queue;
        this.period = properties.getPollerPeriod("restoreStats");
    }

    public synchronized void receive(long restoreId) {
        waiting.remove(restoreId);
    }

    public long getDelay() {
        return period;
    }

    public boolean performCheck() {
        if (services == null || !services.isConnected()) {
            return true;
        }
        for (RestoreJobModel job : queue.list()) {
            if (job.isRestoring() && request(job.getId())) {
                services.getRestoreStats(job.getSourcetId(), job.getTargetId());
            }
        }
        return true;
    }

    /**
     * True when the id was not waiting, so a request goes out; a job never answered stays skipped
     * until receive removes it.
     */
    private synchronized boolean request(long restoreId) {
        return waiting.add(restoreId);
    }
}
