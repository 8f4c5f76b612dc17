package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

// Marker interface for tray messages.
public interface ITrayMessage extends IMessage {
    /**
     * Interface fields are implicitly static final, so this is one shared constant.
     */
    public static final long serialVersionUID = 6088561577153208258L;

}
