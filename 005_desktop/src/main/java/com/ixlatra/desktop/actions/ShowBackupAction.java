/*
 * Brings the backup panel forward in the main window, passing this action to showPanel.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowBackupAction extends AbstractAction {

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(BackupPanel.class, this);
    }

}
