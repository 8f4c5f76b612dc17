/*
 * Wraps one BackupStats object so it can be sent to a client; its remote id is its serialization
 * id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.backup.save.BackupStats;

/**
 * The backup stats of one backup target.
 */
public class BackupStatsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 1844414817019863765L;

    private BackupStats stats;

    public BackupStatsMessage() {
    }

    public BackupStatsMessage(BackupStats stats) {
        this.stats = stats;
    }

    public BackupStats getBackupStats() {
        return stats;
    }

    /**
     * Copies only the stats reference from the other message, so both point to the same
     * BackupStats object.
     */
    @Override
    public void fromObject(Object o) {
        this.stats = ((BackupStatsMessage) o).stats;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ " + stats + " ]";
    }
}
