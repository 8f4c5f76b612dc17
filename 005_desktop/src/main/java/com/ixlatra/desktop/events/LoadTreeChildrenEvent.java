/*
 * Immutable event pairing a source with a tree element of any type; getName returns the short
 * class name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class LoadTreeChildrenEvent implements IEvent {

    private final Object source;
    /**
     * Untyped, so receivers must cast it to the node class their tree uses.
     */
    private final Object element;
    
    public LoadTreeChildrenEvent(Object source, Object element) {
        this.source = source;
        this.element = element;
    }

    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    public Object getSource() {
        return source;
    }

    public Object getElement() {
        return element;
    }

}
