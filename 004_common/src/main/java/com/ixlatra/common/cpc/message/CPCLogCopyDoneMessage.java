/*
 * Secure peer request carrying only a log timestamp, sharing ICPCLogCopyMessage with
 * CPCLogCopyMessage; fromObject copies that timestamp from another instance.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

public class CPCLogCopyDoneMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage {

    private static final long serialVersionUID = -299693391553431809L;

    private long logTimestamp;

    /**
     * Leaves the timestamp at 0.
     */
    public CPCLogCopyDoneMessage() {}

    public CPCLogCopyDoneMessage(long logTimestamp) {
        this.logTimestamp = logTimestamp;
    }

    @Override
    public void fromObject(Object o) {
        CPCLogCopyDoneMessage msg = (CPCLogCopyDoneMessage) o;
        this.logTimestamp = msg.logTimestamp;
    }

    public long getLogTimestamp() {
        return logTimestamp;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
