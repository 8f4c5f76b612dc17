/*
 * Empty request for scan statistics; its only behavior is returning its serial version constant as
 * the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class GetScanStatsMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = 2032324441325447873L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
