package com.renrilin.backup.message;

import com.renrilin.messaging.IMessage;

/**
 * A message between the two ends of a backup: a BackupTarget on the computer that backs up and
 * the BackupSource that keeps the archive for it.
 */
public interface IBackupMessage extends IMessage {
}
