package com.ixlatra.common.alert;

/**
 * Raised when the last backup is so old that the backup is in severe state; sent to the CPC.
 */
public class BackupSevereAlert extends BackupWarningAlert {

    private static final long serialVersionUID = 4423183318695096610L;

    public final static String GUID = BackupSevereAlert.class.getName();

    public BackupSevereAlert(long lastBackupTime) {
        super(lastBackupTime, Flag.WARNING);
    }
}
