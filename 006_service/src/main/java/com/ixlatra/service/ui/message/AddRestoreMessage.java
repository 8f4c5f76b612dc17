package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service to queue a restore job; answered with an AddRestoreResponseMessage.
 */
public class AddRestoreMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 326610548000427411L;

    private RestoreJob job;

    public AddRestoreMessage() {
    }

    public AddRestoreMessage(RestoreJob job) {
        this.job = job;
    }

    public RestoreJob getJob() {
        return this.job;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public void fromObject(Object o) {
        this.job = ((AddRestoreMessage) o).job;
    }

    @Override
    public String toString() {
        return super.toString() + "job=" + job;
    }
}
