/*
 * Opens the attach-archive dialog on the main window's shell. It passes the dialog optional
 * archive properties and a child GUID, together with a show-backup-on-success flag that is always
 * true.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.AttachArchiveDialog;
import com.ixlatra.desktop.view.MainWindow;

import java.util.Properties;

import org.eclipse.swt.widgets.Shell;

/**
 * Show the Attach Archive dialog
 */
public class AttachArchiveAction extends AbstractAction {

    /**
     * Constant true, passed as the dialog's show-backup-on-success argument on every run.
     */
    private final boolean showBackupOnSuccess = true;

    private final Properties archiveProperties;

    private final Long childGuid;

    /**
     * The no-argument form leaves both the properties and the GUID null, and the dialog receives
     * those nulls.
     */
    public AttachArchiveAction() {
        this.archiveProperties = null;
        this.childGuid = null;
    }

    public AttachArchiveAction(Properties archiveProperties, Long childGuid) {
        this.archiveProperties = archiveProperties;
        this.childGuid = childGuid;
    }

    @Override
    public void run() {
        Shell shell = MainWindow.getInstance().getShell();
        AttachArchiveDialog dlg = new AttachArchiveDialog(shell, archiveProperties, showBackupOnSuccess, childGuid);
        dlg.open();
    }
}
