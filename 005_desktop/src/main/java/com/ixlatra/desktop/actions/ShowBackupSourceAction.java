/*
 * Shows the backup panel, then asks that panel to display the source view for the stored GUID.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowBackupSourceAction extends AbstractAction  {
    /**
     * GUID of the backup source, set once by the constructor.
     */
    private long guid;

    public ShowBackupSourceAction(long guid) {
        this.guid = guid;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(BackupPanel.class, this);
        MainWindow.getInstance().getBackupPanel().showBackupSourcePanel(guid);
    }
}
