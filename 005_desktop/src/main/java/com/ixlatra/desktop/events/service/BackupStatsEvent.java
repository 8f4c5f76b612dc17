/*
 * Event carrying the BackupStats of one backup together with the source and target ids it concerns
 * and the object that raised it.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class BackupStatsEvent implements IEvent {

    private final Object source;
    private final long sourceId;
    private final long targetId;
    private final BackupStats backupStats;

    /**
     * The ids arrive as target first and then source, the reverse of the field order, so callers
     * must pass targetId before sourceId.
     */
    public BackupStatsEvent(Object source, long targetId, long sourceId, BackupStats backupStats) {
        this.source = source;
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.backupStats = backupStats;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }
}
