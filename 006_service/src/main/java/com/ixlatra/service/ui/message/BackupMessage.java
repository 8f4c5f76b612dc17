/*
 * Keeps a source id, a target id and an is-target flag in slots 0 to 2 of the object array. The
 * getters read them back by casting to Long and Boolean.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * A message sent/received to alert listeners of backup activities.
 */
public abstract class BackupMessage extends ObjectArrayMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = 2272310456986297803L;

    private static final int SOURCE_ID_INDEX = 0;
    private static final int TARGET_ID_INDEX = 1;
    private static final int IS_TARGET_INDEX = 2;

    /**
     * Default constructor for serialization
     */
    public BackupMessage() {
    }

    public BackupMessage(long sourceId, long targetId, boolean isTarget) {
        super(new Object[] { Long.valueOf(sourceId), Long.valueOf(targetId), Boolean.valueOf(isTarget) });
    }

    /**
     * Subclasses may pass their own array, as long as slots 0 to 2 keep this layout and these
     * types.
     */
    protected BackupMessage(Object[] array) {
        super(array);
    }

    public long getTargetId() {
        // The cast assumes slot 1 holds a Long. A null there fails on unboxing.
        return ((Long) get(TARGET_ID_INDEX)).longValue();
    }

    public long getSourceId() {
        return ((Long) get(SOURCE_ID_INDEX)).longValue();
    }

    public boolean isTarget() {
        return ((Boolean) get(IS_TARGET_INDEX)).booleanValue();
    }

    /**
     * Always reports no event source, unlike ComputerTokenMessage, which returns itself.
     */
    public Object getSource() {
        return null;
    }

    public String getName() {
        return getClass().getSimpleName();
    }
}
