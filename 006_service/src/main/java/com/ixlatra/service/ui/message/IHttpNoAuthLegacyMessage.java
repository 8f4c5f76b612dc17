package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

// Marker interface for the legacy messages that the HTTP interface answers without an auth token.
public interface IHttpNoAuthLegacyMessage extends IMessage {
}
