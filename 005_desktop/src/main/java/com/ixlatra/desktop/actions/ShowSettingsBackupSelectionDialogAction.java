/*
 * Opens the backup selection settings dialog on the main window's shell and shows it.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsBackupSelectionDialog;
import com.ixlatra.desktop.view.MainWindow;

public class ShowSettingsBackupSelectionDialogAction extends AbstractAction {

    @Override
    public void run() {
        SettingsBackupSelectionDialog dlg = new SettingsBackupSelectionDialog(MainWindow.getInstance().getShell());
        dlg.open();
    }
}
