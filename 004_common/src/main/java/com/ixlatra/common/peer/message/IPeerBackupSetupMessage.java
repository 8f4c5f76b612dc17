package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that set up a backup between a source and its target (handled by the backup controller); a session routes them to one receiver by this type.
 */
public interface IPeerBackupSetupMessage extends IMessage {
}
