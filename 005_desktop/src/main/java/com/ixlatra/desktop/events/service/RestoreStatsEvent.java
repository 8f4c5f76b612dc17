/*
 * Event carrying RestoreStats from the object that raised it to listeners; like the other service
 * events here, getName takes the short name of the runtime class.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class RestoreStatsEvent implements IEvent {
        
    private final Object source;
    private final RestoreStats restoreStats;
    
    public RestoreStatsEvent(Object source, RestoreStats restoreStats) {
        this.source = source;
        this.restoreStats = restoreStats;
    }
    
    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass()); 
    }

    @Override
    public Object getSource() {
        return source;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }
    
}
