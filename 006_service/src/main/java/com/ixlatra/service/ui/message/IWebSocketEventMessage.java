package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

// A message that is also pushed to the web socket clients, as JSON.
public interface IWebSocketEventMessage extends IMessage {

    String toJson();
}
