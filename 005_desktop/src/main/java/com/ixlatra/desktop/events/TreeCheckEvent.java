/*
 * Immutable event holding a source and one checked flag, named by its short class name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class TreeCheckEvent implements IEvent {

    private final Object source;
    /**
     * Unlike NodeCheckStateChangeEvent, it carries no node, only this flag, which is read through
     * isChecked.
     */
    private final boolean checked;

    public TreeCheckEvent(Object source, boolean checked) {
        this.source = source;
        this.checked = checked;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return this.source;
    }

    public boolean isChecked() {
        return this.checked;
    }

}
