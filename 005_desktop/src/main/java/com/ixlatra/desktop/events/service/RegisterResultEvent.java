/*
 * Event reporting the outcome of a register request as an integer result code, with the object
 * that raised it; this class gives the code values no meaning.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class RegisterResultEvent implements IEvent {
        
    private final Object source;
    private final int resultCode;
    
    public RegisterResultEvent(Object source, int resultCode) {
        this.source = source;
        this.resultCode = resultCode;
    }
    
    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass()); 
    }

    @Override
    public Object getSource() {
        return source;
    }

    public int getResultCode() {
        return resultCode;
    }
    
}
