package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that a source computer sends to its target; a session routes them to one receiver by this type.
 */
public interface ITargetMessage extends IMessage {
}
