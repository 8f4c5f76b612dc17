/*
 * Event holding a source and an untyped collection of alerts, with getName returning the short
 * class name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

import java.util.Collection;

public class AlertMessageEvent implements IEvent {

    private final Object source;
    /**
     * Not final, unlike source: setAlerts can replace it, and the collection is stored by
     * reference as passed.
     */
    private Collection alerts;
    
    public AlertMessageEvent(Object source, Collection alerts) {
        this.source = source;
        this.alerts = alerts;
    }

    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    public Object getSource() {
        return source;
    }

    public Collection getAlerts() {
        return alerts;
    }

    public void setAlerts(Collection alerts) {
        this.alerts = alerts;
    }

}
