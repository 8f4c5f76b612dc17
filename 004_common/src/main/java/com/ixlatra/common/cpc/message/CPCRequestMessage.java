/*
 * Shared base for request classes such as the save and restore-status messages, giving them one
 * reply path through the peer messaging layer.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.peer.message.PeerRequestMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base request message; failures while sending a reply are logged, not thrown.
 */
public abstract class CPCRequestMessage extends PeerRequestMessage implements ICPCMessage {
    private static final long serialVersionUID = -3927811287170817247L;

    private static final Logger log = Logger.getLogger(CPCRequestMessage.class.getName());

    /**
     * The FINE check skips building the log text when that level is off. A MessageException is
     * caught and logged as a warning, so the caller gets no sign that the reply was not sent.
     */
    @Override
    public void reply(IResponseMessage msg) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("Sending reply: " + msg);
        }
        try {
            super.reply(msg);
        } catch (MessageException e) {
            log.warning("Unable to send " + msg + ", e=" + e);
        }
    }
}
