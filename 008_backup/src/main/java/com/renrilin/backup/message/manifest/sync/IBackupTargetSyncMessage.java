package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.IMessage;

/**
 * A manifest sync message for the BackupTarget end; the target's SyncHandler receives it.
 */
public interface IBackupTargetSyncMessage extends IMessage {
}
