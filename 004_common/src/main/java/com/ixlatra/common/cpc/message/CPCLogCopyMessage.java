/*
 * Secure peer request carrying a log timestamp, a byte array and an int limit, which fromObject
 * copies together from another instance.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

public class CPCLogCopyMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage {

    private static final long serialVersionUID = 8400390713008225061L;

    private long logTimestamp;

    private byte[] data;

    private int limit;

    public CPCLogCopyMessage() {}

    /**
     * Stores the array as given, without copying it.
     */
    public CPCLogCopyMessage(long logTimestamp, byte[] data, int limit) {
        this.logTimestamp = logTimestamp;
        this.data = data;
        this.limit = limit;
    }

    @Override
    public void fromObject(Object o) {
        CPCLogCopyMessage msg = (CPCLogCopyMessage) o;
        this.logTimestamp = msg.logTimestamp;
        // The array is shared by reference, so changes to it after copying show in both messages.
        this.data = msg.data;
        this.limit = msg.limit;
    }

    public long getLogTimestamp() {
        return logTimestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
