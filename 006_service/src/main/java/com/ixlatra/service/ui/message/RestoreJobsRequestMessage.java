package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service for its restore jobs; answered by a RestoreJobsResponseMessage.
 */
public class RestoreJobsRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -8311520229033418099L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
