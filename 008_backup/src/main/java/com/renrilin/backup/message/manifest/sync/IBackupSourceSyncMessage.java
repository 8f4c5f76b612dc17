package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.IMessage;

/**
 * A manifest sync message for the BackupSource end; the source's SyncHandler receives it.
 */
public interface IBackupSourceSyncMessage extends IMessage {
}
