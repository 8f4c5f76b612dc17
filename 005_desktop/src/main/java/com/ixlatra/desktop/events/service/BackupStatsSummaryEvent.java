/*
 * Event that carries one BackupStatsSummary from the object that raised it to listeners; getName
 * reports the short name of the runtime class.
 */
package com.ixlatra.desktop.events.service;

import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class BackupStatsSummaryEvent implements IEvent {

    private final Object source;
    private final BackupStatsSummary backupStatsSummary;

    public BackupStatsSummaryEvent(Object source, BackupStatsSummary backupStatSummary) {
        this.source = source;
        this.backupStatsSummary = backupStatSummary;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public BackupStatsSummary getBackupStatsSummary() {
        return backupStatsSummary;
    }
}
