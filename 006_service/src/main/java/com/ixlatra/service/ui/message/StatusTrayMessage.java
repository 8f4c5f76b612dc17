/*
 * Tray notice holding a licensed flag and an upgrading flag, in that order, each as a "true" or
 * "false" token.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.TokenMessage;

public class StatusTrayMessage extends TokenMessage implements ITrayMessage {
    private static final long serialVersionUID = -8985602035008727761L;

    public StatusTrayMessage(boolean licensed, boolean upgrading) {
        super(new Object[] { new Boolean(licensed).toString(), new Boolean(upgrading).toString() });
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
