package com.ixlatra.common.cpc.message;

/**
 * Asks the CPC to create a child computer of this one: a folder archive (drive) with its own guid.
 */
public class CPCSaveChildComputerMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 3450727937919390136L;

    private long childGuid;

    private String name;

    /** Whether the child is an existing archive being attached rather than a new one. */
    private boolean attached;

    public CPCSaveChildComputerMessage() {
    }

    public CPCSaveChildComputerMessage(long childGuid, String name, boolean attached) {
        this.childGuid = childGuid;
        this.name = name;
        this.attached = attached;
    }

    public long getChildGuid() {
        return childGuid;
    }

    public String getName() {
        return name;
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    public void fromObject(Object obj) {
        CPCSaveChildComputerMessage msg = (CPCSaveChildComputerMessage) obj;
        this.childGuid = msg.childGuid;
        this.name = msg.name;
        this.attached = msg.attached;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ childGuid=" + childGuid + ", name=" + name
                + ", attached=" + attached + " ]";
    }
}
