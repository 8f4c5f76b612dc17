package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that copy a log file up to the CPC (see CPCLogCopier).
 */
public interface ICPCLogCopyMessage extends IMessage {
}
