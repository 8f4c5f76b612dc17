/*
 * Holds the service's persisted times and settings: resume times, license expiry, reauthorization
 * interval and last error, awake and sleep data, last authorization and the last warning and
 * severe alert times. Times are longs where zero means unset, which log() relies on to print only
 * the set ones. clear resets the resume, license and alert times and the interval, but leaves the
 * awake, sleep, authorization and error fields as they are. Only firstRun is transient, so it does
 * not survive serialization.
 */
package com.ixlatra.service.model;

import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppState implements Serializable {

    private static final long serialVersionUID = -8035450553653691084L;

    private static final Logger log = Logger.getLogger(AppState.class.getName());

    private long resumeSystemTime = 0;
    private long resumeBackupTime = 0;
    private long licenseExpireTime = 0;
    /**
     * Defaults to Time.DAY, and clear puts it back there, so a cleared state still has a usable
     * interval.
     */
    private long reauthorizeInterval = Time.DAY;
    /**
     * Typed Enum<?> so a constant of any enum fits; enums serialize by name along with the rest of
     * the state.
     */
    private Enum<?> reauthorizeError;

    /**
     * Set together with lastAwakeTime by markAwakeTime only; clear resets neither.
     */
    private int sleepMinutes = 0;
    private long lastAwakeTime = 0;

    private long lastAuthorizedTime = 0;

    private long lastWarningAlertTime = 0;
    private long lastSevereAlertTime = 0;

    // true only for a model made in this run (see ServiceModel.create), so it reads false once stored
    private transient boolean firstRun = false;

    public void clear() {
        this.resumeSystemTime = 0;
        this.resumeBackupTime = 0;
        this.licenseExpireTime = 0;
        // The alert times go through their setters while the others are assigned directly; either
        // way they become zero and stop appearing in log().
        setLastWarningAlertTime(0);
        setLastSevereAlertTime(0);
        this.reauthorizeInterval = Time.DAY;
    }

    // --- AppState Methods

    public long getLicenseExpireTime() {
        return this.licenseExpireTime;
    }

    public void setLicenseExpireTime(long licenseExpireTime) {
        this.licenseExpireTime = licenseExpireTime;
    }

    /**
     * @return why the last reauthorization with the authority failed, or null
     */
    public Enum<?> getReauthorizeError() {
        return this.reauthorizeError;
    }

    public void setReauthorizeError(Enum<?> reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    public long getReauthorizeInterval() {
        return this.reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthInterval) {
        this.reauthorizeInterval = reauthInterval;
    }

    public long getResumeSystemTime() {
        return this.resumeSystemTime;
    }

    public void setResumeSystemTime(long resumeSystemTime) {
        this.resumeSystemTime = resumeSystemTime;
    }

    public long getResumeBackupTime() {
        return this.resumeBackupTime;
    }

    public void setResumeBackupTime(long resumeBackupTime) {
        this.resumeBackupTime = resumeBackupTime;
    }

    public long getAwakeTime() {
        return this.lastAwakeTime;
    }

    public int getSleepMinutes() {
        return this.sleepMinutes;
    }

    /**
     * Both values are written in one call, so the awake time and its sleep minutes describe the
     * same moment.
     */
    public void markAwakeTime(long time, int minutes) {
        this.lastAwakeTime = time;
        this.sleepMinutes = minutes;
    }

    public void log() {
        try {
            log.config("AppState.reauthorizeInterval=" + this.reauthorizeInterval);
            // Each time is printed only when positive, since zero means never set or cleared; the
            // interval and sleep minutes print unconditionally.
            if (this.licenseExpireTime > 0) {
                log.config("AppState.licenseExpireTime=" + Time.getTimeString(this.licenseExpireTime));
            }
            if (this.resumeSystemTime > 0) {
                log.config("AppState.resumeSystemTime=" + Time.getTimeString(this.resumeSystemTime));
            }
            if (this.resumeBackupTime > 0) {
                log.config("AppState.resumeBackupTime=" + Time.getTimeString(this.resumeBackupTime));
            }
            if (this.lastAwakeTime > 0) {
                log.config("AppState.lastAwakeTime=" + Time.getTimeString(this.lastAwakeTime));
            }
            if (this.lastAuthorizedTime > 0) {
                log.config("AppState.lastAuthorizedTime=" + Time.getTimeString(this.lastAuthorizedTime));
            }
            if (this.lastWarningAlertTime > 0) {
                log.config("AppState.lastWarningAlertTime=" + Time.getTimeString(this.lastWarningAlertTime));
            }
            if (this.lastSevereAlertTime > 0) {
                log.config("AppState.lastSevereAlertTime=" + Time.getTimeString(this.lastSevereAlertTime));
            }
            log.config("AppState.sleepMinutes=" + this.sleepMinutes);
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    public void setLastAuthorizedTime(long lastAuthTime) {
        this.lastAuthorizedTime = lastAuthTime;
    }

    public long getLastAuthorizedTime() {
        return this.lastAuthorizedTime;
    }

    public void setLastWarningAlertTime(long lastWarningAlertTime) {
        this.lastWarningAlertTime = lastWarningAlertTime;
    }

    public long getLastWarningAlertTime() {
        return this.lastWarningAlertTime;
    }

    public void setLastSevereAlertTime(long lastSevereAlertTime) {
        this.lastSevereAlertTime = lastSevereAlertTime;
    }

    public long getLastSevereAlertTime() {
        return this.lastSevereAlertTime;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean isFirstRun() {
        return firstRun;
    }
}
