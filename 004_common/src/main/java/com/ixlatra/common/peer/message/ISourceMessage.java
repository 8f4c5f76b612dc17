package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that a target computer sends to its source; a session routes them to one receiver by this type.
 */
public interface ISourceMessage extends IMessage {
}
