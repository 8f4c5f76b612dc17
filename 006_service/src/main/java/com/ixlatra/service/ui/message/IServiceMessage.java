package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

// Marker interface for the messages between the service and its desktop and console clients.
public interface IServiceMessage extends IMessage {
}
