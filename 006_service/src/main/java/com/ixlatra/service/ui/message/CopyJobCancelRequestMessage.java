/*
 * Carries the id of the copy job to cancel as the long value of its base class; no other data
 * travels with it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.LongMessage;

/**
 * Cancels the copy job with the given id.
 */
public class CopyJobCancelRequestMessage extends LongMessage implements IServiceMessage {

    private static final long serialVersionUID = 4403311387104158039L;

    public CopyJobCancelRequestMessage() {
    }

    public CopyJobCancelRequestMessage(long jobId) {
        super(jobId);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
