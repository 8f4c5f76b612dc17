/*
 * Base for backup query messages that keep a BackupQueryData in slot 0 of the object array. A
 * result can go in slot 1, but only subclasses can supply it, through the protected constructor.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.ObjectArrayMessage;

public abstract class ABackupQueryMessage extends ObjectArrayMessage implements IServiceMessage {
    private static final long serialVersionUID = -3445081041457758429L;

    /**
     * Slot of the query. When a result is present, it sits in slot 1.
     */
    private static final int QUERY_INDEX = 0;

    public ABackupQueryMessage() {
    }

    public ABackupQueryMessage(BackupQueryData backupQueryData) {
        super(new Object[] { backupQueryData });
    }

    protected ABackupQueryMessage(BackupQueryData backupQueryData, Object result) {
        super(new Object[] { backupQueryData, result });
    }

    public BackupQueryData getBackupQueryData() {
        return (BackupQueryData) get(QUERY_INDEX);
    }
}
