package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that this computer sends to the CPC.
 */
public interface ICPCMessage extends IMessage {
}
