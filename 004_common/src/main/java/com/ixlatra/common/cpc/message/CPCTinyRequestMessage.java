/*
 * Base for tiny CPC request messages whose reply logs each outgoing message at INFO and then
 * passes it to the superclass. A MessageException from sending is logged as a warning and not
 * rethrown, so callers of reply never see it.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.peer.message.PeerTinyRequestMessage;

import java.util.logging.Logger;

public abstract class CPCTinyRequestMessage extends PeerTinyRequestMessage implements ICPCMessage {

    private static final long serialVersionUID = 7360981064716520930L;
    private static final Logger log = Logger.getLogger(CPCTinyRequestMessage.class.getName());

    @Override
    public void reply(IResponseMessage msg) {
        log.info("Sending " + msg);
        try {
            super.reply(msg);
        } catch (MessageException e) {
            log.warning("Unable to send " + msg + ", e=" + e);
        }
    }

}
