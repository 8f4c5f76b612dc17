package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

/**
 * While the service scans for files, asks it for the scan stats; a new request goes out only after
 * the last one was answered.
 */
public class ScanStatsPoller implements ISystemCheck {

    private final Services services;
    private final long period;

    private volatile boolean running;
    private volatile boolean waiting;

    public ScanStatsPoller(Services services, DesktopProperties properties) {
        this.services = services;
        this.period = properties.getPollerPeriod("scanStats");
    }

    public void go() {
        waiting = false;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void received() {
        waiting = false;
    }

    public long getDelay() {
        return period;
    }

    public boolean performCheck() {
        if (running && !waiting && services != null && services.isConnected()) {
            waiting = true;
            services.getScanStats();
        }
        return true;
    }
}
