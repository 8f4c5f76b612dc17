package com.renrilin.backup.message;

/**
 * A backup message for the BackupTarget end (sent by the source); a BackupTargetMessageReceiver
 * hands it on.
 */
public interface IBackupTargetMessage extends IBackupMessage {
}
