/*
 * Priority service message carrying a guid and the time to pause until; both longs come from the
 * constructor or the setters, and toString formats the resume time with Time.getTimeString.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.utils.Time;

public class PauseBackupMessage extends Message implements
        IServiceMessage, IPriorityMessage {

    private static final long serialVersionUID = -3961572904785007025L;

    private long guid;

    /** Pause until this time. */
    private long resumeTime;

    public PauseBackupMessage() {
    }

    /**
     * No range checks are made; both values are stored as given, and the no-argument constructor
     * leaves them at zero.
     */
    public PauseBackupMessage(long guid, long resumeTime) {
        this.guid = guid;
        this.resumeTime = resumeTime;
    }

    public long getGuid() {
        return this.guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public long getResumeTime() {
        return this.resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "guid=" + this.guid + ", resume="
                + Time.getTimeString(this.resumeTime);
    }

}
