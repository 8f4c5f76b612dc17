package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;

/**
 * A message that is sent encrypted when the provider has security on.
 */
public interface ISecureMessage extends IMessage {
}
