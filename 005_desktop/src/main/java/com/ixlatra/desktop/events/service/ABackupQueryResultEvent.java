/*
 * Base for events that answer a backup query: it keeps the object that raised the event and the
 * query's BackupQueryData, and each subclass adds the one result it carries.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public abstract class ABackupQueryResultEvent implements IEvent {

    private final Object source;
    private final BackupQueryData backupQueryData;

    public ABackupQueryResultEvent(Object source, BackupQueryData backupQueryData) {
        this.source = source;
        this.backupQueryData = backupQueryData;
    }

    @Override
    public String getName() {
        // Uses the runtime class, so each subclass reports its own short name without overriding
        // this.
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }
}
