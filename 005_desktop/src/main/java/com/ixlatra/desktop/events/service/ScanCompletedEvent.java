/*
 * Event marking the end of a scan and carrying only its source; it has the same shape as
 * ScanStartedEvent.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class ScanCompletedEvent implements IEvent {

    private final Object source;

    public ScanCompletedEvent(Object source) {
        this.source = source;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

}
