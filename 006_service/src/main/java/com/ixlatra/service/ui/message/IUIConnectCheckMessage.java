package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

// Marker interface for the messages of the UI connect check.
public interface IUIConnectCheckMessage extends IMessage {
}
