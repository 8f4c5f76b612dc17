package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Marker interface for CPC source messages.
 */
public interface ICPCSourceMessage extends IMessage {
    /**
     * Interface fields are implicitly public static final, so this is a constant.
     */
    public long serialVersionUID = 6088561577153208247L;
}
