package com.ixlatra.service.ui;

import com.renrilin.utils.Time;

/**
 * Counts wrong passwords given to the service by its UIs. After MAX_FAILURES wrong ones in a row,
 * password checks are refused for LOCKOUT_MILLIS; a right one starts the count anew.
 */
public class LoginMonitor {

    public static final int MAX_FAILURES = 5;
    public static final long LOCKOUT_MILLIS = 5 * 60 * 1000L;

    private int failures;
    private long lockedOutUntil;

    public synchronized boolean isLockedOut() {
        return Time.getNowInMillis() < lockedOutUntil;
    }

    public synchronized long getLockedOutUntil() {
        return lockedOutUntil;
    }

    public synchronized void failed() {
        failures++;
        if (failures >= MAX_FAILURES) {
            lockedOutUntil = Time.getNowInMillis() + LOCKOUT_MILLIS;
            failures = 0;
        }
    }

    public synchronized void succeeded() {
        failures = 0;
        lockedOutUntil = 0;
    }
}
