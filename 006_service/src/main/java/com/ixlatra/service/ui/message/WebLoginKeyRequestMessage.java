/*
 * Request with no payload of its own, so fromObject copies nothing.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class WebLoginKeyRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 2532093759509765252L;

    /**
     * There are no fields, so the argument is ignored, even when it is null.
     */
    public void fromObject(Object o) {
        // nothing to do
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
