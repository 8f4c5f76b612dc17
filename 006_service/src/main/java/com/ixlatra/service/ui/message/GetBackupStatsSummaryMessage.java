/*
 * Carries no data; its type alone is the request, identified remotely by its serialization id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Asks the service for its BackupStatsSummaryMessage.
 */
public class GetBackupStatsSummaryMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = 3142050358190461398L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
