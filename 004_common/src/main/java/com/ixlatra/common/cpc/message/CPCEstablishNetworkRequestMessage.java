package com.ixlatra.common.cpc.message;

/**
 * Asks the CPC to let a source computer back up to a destination computer, e.g. when an existing
 * archive of the source is attached at the destination.
 */
public class CPCEstablishNetworkRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -2264003513592359315L;

    private long srcGuid;

    private long dstGuid;

    /** Whether the destination holds an archive that was attached rather than made by backing up. */
    private boolean attached;

    public CPCEstablishNetworkRequestMessage() {
    }

    public CPCEstablishNetworkRequestMessage(long srcGuid, long dstGuid, boolean attached) {
        this.srcGuid = srcGuid;
        this.dstGuid = dstGuid;
        this.attached = attached;
    }

    public long getSrcGuid() {
        return srcGuid;
    }

    public long getDstGuid() {
        return dstGuid;
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    public void fromObject(Object obj) {
        CPCEstablishNetworkRequestMessage msg = (CPCEstablishNetworkRequestMessage) obj;
        this.srcGuid = msg.srcGuid;
        this.dstGuid = msg.dstGuid;
        this.attached = msg.attached;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ srcGuid=" + srcGuid + ", dstGuid=" + dstGuid
                + ", attached=" + attached + " ]";
    }
}
