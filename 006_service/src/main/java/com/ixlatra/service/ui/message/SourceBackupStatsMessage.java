/*
 * Carries one BackupStats as a service message and, unlike the scan stats message, is not an
 * event; the no-arg constructor leaves the stats null until fromObject copies them in.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.backup.save.BackupStats;

/**
 * The backup stats of one backup source.
 */
public class SourceBackupStatsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 3455130007808447153L;

    private BackupStats stats;

    public SourceBackupStatsMessage() {
    }

    public SourceBackupStatsMessage(BackupStats stats) {
        this.stats = stats;
    }

    public BackupStats getBackupStats() {
        return stats;
    }

    @Override
    public void fromObject(Object o) {
        // The other instance's stats object is taken over as is.
        this.stats = ((SourceBackupStatsMessage) o).stats;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ " + stats + " ]";
    }
}
