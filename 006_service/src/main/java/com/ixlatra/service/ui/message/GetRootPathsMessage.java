/*
 * Parameterless request for the root paths; it carries no data, so fromObject has nothing to copy.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class GetRootPathsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 8010978701546506625L;

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object o) {
        // nothing to do
    }

}
