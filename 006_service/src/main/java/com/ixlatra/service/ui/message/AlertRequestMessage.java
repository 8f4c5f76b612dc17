/*
 * Empty alert request that can also act as a tray message. It serializes to a zero-length byte
 * array and ignores any bytes it receives.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

import java.io.Serializable;

public class AlertRequestMessage extends EmptyMessage implements IServiceMessage, ITrayMessage, Serializable {

    private static final long serialVersionUID = 8418328703465035743L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{};
    }

    @Override
    public void fromBytes(byte[] bytes) {
    }
}
