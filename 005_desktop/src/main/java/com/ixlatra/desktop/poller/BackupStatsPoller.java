/*
 * Periodic check that requests stats for every sending target and receiving source listed by the
 * stats collection. An id goes into its waiting set when requested and leaves it when
 * receiveTarget or receiveSource reports the answer, so each computer has at most one request
 * outstanding. go and stop switch polling; while stopped or disconnected a pass sends nothing.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.HashSet;
import java.util.Set;

/**
 * While backups run, asks the service for the stats of each computer being backed up to (target)
 * or received from (source). A computer is asked again only after its last answer came back.
 */
public class BackupStatsPoller implements ISystemCheck {

    private final Services services;
    private final BackupStatsCollection stats;
    private final long period;

    /**
     * Both sets are read and changed only in synchronized methods.
     */
    private final Set<Long> waitingTargets = new HashSet<Long>();
    private final Set<Long> waitingSources = new HashSet<Long>();
    private volatile boolean running;

    public BackupStatsPoller(Services services, BackupStatsCollection stats, DesktopProperties properties) {
        this.services = services;
        this.stats = stats;
        this.period = properties.getPollerPeriod("backupStats");
    }

    public void go() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public synchronized void receiveTarget(long targetId) {
        waitingTargets.remove(targetId);
    }

    public synchronized void receiveSource(long sourceId) {
        waitingSources.remove(sourceId);
    }

    public long getDelay() {
        return period;
    }

    public boolean performCheck() {
        if (!running || services == null || !services.isConnected()) {
            return true;
        }
        for (long guid : stats.getSendingTargets()) {
            if (request(waitingTargets, guid)) {
                services.getBackupStats(guid);
            }
        }
        for (long guid : stats.getReceivingSources()) {
            if (request(waitingSources, guid)) {
                services.getSourceBackupStats(guid);
            }
        }
        return true;
    }

    /**
     * Adds the id and reports whether it was new: true means nothing is outstanding, so a request
     * is sent. E.g. a target answered since the last pass is asked again; an unanswered one is
     * skipped.
     */
    private synchronized boolean request(Set<Long> waiting, long guid) {
        return waiting.add(guid);
    }
}
