/*
 * Immutable event holding a source and one changed flag, named by its short class name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class TreeModifiedEvent implements IEvent {

    private final Object source;
    /**
     * Read through isChanged; the event carries no detail of what was modified.
     */
    private final boolean changed;

    public TreeModifiedEvent(Object source, boolean changed) {
        this.source = source;
        this.changed = changed;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return this.source;
    }

    public boolean isChanged() {
        return this.changed;
    }

}
