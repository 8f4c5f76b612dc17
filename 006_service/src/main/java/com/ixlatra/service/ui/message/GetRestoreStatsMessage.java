/*
 * Names one source and one target by id for which restore stats are wanted; both ids are zero
 * until set by the two-argument constructor or by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the restore stats of a source and target.
 */
public class GetRestoreStatsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 1522564717001126029L;

    private long sourceId;
    private long targetId;

    public GetRestoreStatsMessage() {
    }

    /**
     * Order is source first, then target; as both are longs, swapped arguments compile without
     * error.
     */
    public GetRestoreStatsMessage(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    /**
     * Copies both ids from another instance of this class.
     */
    @Override
    public void fromObject(Object o) {
        GetRestoreStatsMessage msg = (GetRestoreStatsMessage) o;
        this.sourceId = msg.sourceId;
        this.targetId = msg.targetId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ sourceId=" + sourceId + ", targetId=" + targetId + " ]";
    }
}
