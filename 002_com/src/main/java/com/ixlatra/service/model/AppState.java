/*
 * Serializable holder of timing and authorization state: the reauthorization interval, the last
 * awake and last authorized timestamps, the sleep minutes and the last reauthorization error.
 * firstRun is transient, so it comes back as false after deserialization. clear restores only the
 * interval to its default, and every other field keeps its value.
 */
package com.ixlatra.service.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.io.Serializable;

public class AppState implements Serializable {
    private static final long serialVersionUID = -8035450553653691084L;
    private static final Logger log = LoggerFactory.getLogger(AppState.class);

    /**
     * 86,400,000 ms equals 24 hours.
     */
    public static final long DEFAULT_REAUTH_INTERVAL = 86400000L;

    private long reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;
    private int sleepMinutes = 0;
    /**
     * 0 means the time was never recorded, and log skips any timestamp that is not positive.
     */
    private long lastAwakeTime = 0;
    private long lastAuthorizedTime = 0;
    /**
     * Accepts any enum type and stores it as given; it stays null until set.
     */
    private Enum<?> reauthorizeError;
    private transient boolean firstRun = false;

    public void clear() {
        reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthInterval) {
        this.reauthorizeInterval = reauthInterval;
    }

    public long getAwakeTime() {
        return lastAwakeTime;
    }

    public int getSleepMinutes() {
        return sleepMinutes;
    }

    /**
     * Only this method writes these two fields, so the sleep minutes always belong to the recorded
     * awake time.
     */
    public void markAwakeTime(long time, int minutes) {
        this.lastAwakeTime = time;
        this.sleepMinutes = minutes;
    }

    public void log(Logger log) {
        try {
            log.info("AppState.reauthorizeInterval=" + reauthorizeInterval);
            if (lastAwakeTime > 0) {
                log.info("AppState.lastAwakeTime=" + Time.getTimeString(lastAwakeTime));
            }
            if (lastAuthorizedTime > 0) {
                log.info("AppState.lastAuthorizedTime=" + Time.getTimeString(lastAuthorizedTime));
            }
            log.info("AppState.sleepMinutes=" + sleepMinutes);
            log.info("AppState.firstRun=" + firstRun);
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }

    public void setLastAuthorizedTime(long lastAuthTime) {
        this.lastAuthorizedTime = lastAuthTime;
    }

    public long getLastAuthorizedTime() {
        return lastAuthorizedTime;
    }

    public void setReauthorizeError(Enum<?> reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    public Enum<?> getReauthorizeError() {
        return reauthorizeError;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean isFirstRun() {
        return firstRun;
    }
}
