package com.renrilin.backup.message;

/**
 * A backup message for the BackupSource end (sent by the target); a BackupSourceMessageReceiver
 * hands it on.
 */
public interface IBackupSourceMessage extends IBackupMessage {
}
