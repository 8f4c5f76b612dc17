/*
 * Request message that pairs a restore job with a flag saying whether it is completed. The
 * no-argument constructor leaves the flag false and the job null until fromObject copies both from
 * another instance, which shares the same RestoreJob object.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.restore.RestoreJob;

public class CPCRestoreStatusMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -5275117692691721171L;

    private boolean completed;
    private RestoreJob restoreJob;

    public CPCRestoreStatusMessage() {
    }

    /**
     * @param completed
     * @param restoreJob
     */
    public CPCRestoreStatusMessage(final boolean completed, RestoreJob restoreJob) {
        this.completed = completed;
        this.restoreJob = restoreJob;
    }

    /**
     * @return the completed
     */
    public boolean isCompleted() {
        return this.completed;
    }

    /**
     * @return the restoreJob
     */
    public RestoreJob getRestoreJob() {
        return this.restoreJob;
    }

    @Override
    public void fromObject(Object obj) {
        CPCRestoreStatusMessage stat = (CPCRestoreStatusMessage) obj;
        this.completed = stat.completed;
        this.restoreJob = stat.restoreJob;
    }

    /**
     * Returns the serialVersionUID, so that constant doubles as the message's remote id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
