/*
 * Empty notice that a scan has started; it only supplies its serial version constant as the remote
 * id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class ScanStartedMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = -5994640641841988861L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
