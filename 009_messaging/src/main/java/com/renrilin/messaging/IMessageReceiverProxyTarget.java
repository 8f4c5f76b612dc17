package com.renrilin.messaging;

/**
 * Marks an object whose receiveMessage(SomeMessage) methods are called by a MessageReceiverProxy,
 * picked by the runtime type of each message.
 */
public interface IMessageReceiverProxyTarget {
}
