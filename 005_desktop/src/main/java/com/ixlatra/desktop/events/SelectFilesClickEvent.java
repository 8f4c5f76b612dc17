/*
 * Immutable event that carries only its source object, with getName returning the short class
 * name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class SelectFilesClickEvent implements IEvent {

    private final Object source;
    
    public SelectFilesClickEvent(Object source) {
        this.source = source;
    }

    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    public Object getSource() {
        return source;
    }

}
