/*
 * Base for queued backup tasks that carry a BackupEntity and record that entity's session id when
 * the task is built. Later, isValid compares the stored id with the entity's current one to tell
 * whether the entity has moved to another session. Subclasses supply performWork and may override
 * getPriority.
 */
package com.renrilin.backup.queue;

import com.renrilin.backup.BackupEntity;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.utils.LangUtils;

public abstract class ABackupWork extends ABackgroundWork {

    private final String workName;
    private final BackupEntity backupEntity;
    private final long sessionId;

    public ABackupWork(BackupEntity backupEntity) {
        this(null, backupEntity);
    }

    public ABackupWork(String workName, BackupEntity backupEntity) {
        // Without a given name, the task is labelled by its concrete class's simple name, so log
        // lines can still tell subclasses apart.
        this.workName = workName != null ? workName : getClass().getSimpleName();
        this.backupEntity = backupEntity;
        // -1 stands for "no session" when there is no entity; isValid then skips its check.
        this.sessionId = backupEntity != null ? backupEntity.getSessionId() : -1;
    }

    public String getId() {
        return backupEntity.getIdPair();
    }

    public BackupEntity getBackupEntity() {
        return backupEntity;
    }

    public boolean isValid() {
        boolean valid = true;
        // The check runs only when an entity exists and a positive session id was captured. For
        // example, a task built at session 7 turns invalid once the entity reports session 8.
        if (backupEntity != null && sessionId > 0) {
            valid = backupEntity.getSessionId() == sessionId;
        }
        return valid;
    }

    public abstract void performWork();

    public int getPriority() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("workName = ").append(workName);
        buffer.append(", enqueueTimestamp = ").append(this.getEnqueueTimestamp());
        buffer.append(", priority = ").append(this.getPriority());
        buffer.append(", sessionId = ").append(sessionId);
        buffer.append(", backupEntity = ").append(backupEntity);
        buffer.append("]");
        return buffer.toString();
    }
}
