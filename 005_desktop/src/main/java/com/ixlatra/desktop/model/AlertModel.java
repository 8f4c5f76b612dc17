/*
 * Wraps an IAlert so alerts can be sorted by priority. Each priority is the ordinal of a
 * BackupPanel.MessagePriority constant.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.interfaces.ISortableElement;
import com.ixlatra.desktop.task.backup.BackupPanel;

public class AlertModel implements ISortableElement {
    private final IAlert alert;

    public AlertModel(IAlert alert) {
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    public int getPriority() {
        if (alert instanceof HelpWelcomeAlert) {
            return BackupPanel.MessagePriority.WELCOME.ordinal();
        } else if (alert.isFlags(2)) {
            return BackupPanel.MessagePriority.ALERT_WARNINGS.ordinal();
        } else {
            return BackupPanel.MessagePriority.ALERT_GENERAL.ordinal();
        }
    }
}
