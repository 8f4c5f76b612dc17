/*
 * Event reporting a connection attempt from its source, with a flag telling listeners whether the
 * attempt succeeded.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class ConnectedEvent implements IEvent {
        
    private final Object source;
    private final boolean success;
    
    public ConnectedEvent(Object source, boolean success) {
        this.source = source;
        this.success = success;
    }
    
    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass()); 
    }

    @Override
    public Object getSource() {
        return source;
    }

    /**
     * Returns the flag exactly as given to the constructor.
     */
    public boolean getSuccess() {
        return success;
    }
    
}
