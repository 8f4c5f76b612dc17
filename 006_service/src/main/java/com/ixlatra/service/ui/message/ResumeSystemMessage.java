/*
 * Has no fields of its own; getRemoteId returns serialVersionUID, so the remote id changes
 * whenever that constant does.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Resumes a paused service.
 */
public class ResumeSystemMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = 503981092527634498L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
