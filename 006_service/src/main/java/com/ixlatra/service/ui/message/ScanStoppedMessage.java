/*
 * Empty notice that a scan has stopped; it only supplies its serial version constant as the remote
 * id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class ScanStoppedMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = 6122675251205041629L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
