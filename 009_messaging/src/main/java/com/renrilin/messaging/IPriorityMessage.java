package com.renrilin.messaging;

/**
 * Messages of this type are sent ahead of the normal messages queued on a connection.
 */
public interface IPriorityMessage extends IMessage {
}
