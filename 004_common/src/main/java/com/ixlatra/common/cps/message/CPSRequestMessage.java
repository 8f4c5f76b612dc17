/*
 * Base for CPS requests whose reply logs the outgoing message at FINE, building that string only
 * when FINE is enabled, and then sends it. A MessageException is logged as a warning and
 * swallowed, so reply never throws it.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.peer.message.PeerRequestMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CPSRequestMessage extends PeerRequestMessage {

    private static final long serialVersionUID = 3821685330036378401L;
    private static final Logger log = Logger.getLogger(CPSRequestMessage.class.getName());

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
