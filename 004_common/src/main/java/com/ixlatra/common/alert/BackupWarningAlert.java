package com.ixlatra.common.alert;

import java.util.Date;

/**
 * Raised when the last backup is old enough to warn about; sent to the CPC.
 */
public class BackupWarningAlert extends AbstractAlert {

    private static final long serialVersionUID = -2283650738413287794L;

    public final static String GUID = BackupWarningAlert.class.getName();

    private final long lastBackupTime;

    public BackupWarningAlert(long lastBackupTime) {
        this(lastBackupTime, Flag.WARNING);
    }

    protected BackupWarningAlert(long lastBackupTime, int flags) {
        super(Long.MAX_VALUE, flags);
        this.lastBackupTime = lastBackupTime;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    /**
     * The last backup time as a date; 0 (never backed up) gives no argument.
     */
    public Object[] getHistoryMessageObjects() {
        if (lastBackupTime <= 0) {
            return new Object[] {};
        }
        return new Object[] { new Date(lastBackupTime) };
    }

    @Override
    public String toString() {
        return super.toString() + "[ lastBackupTime=" + lastBackupTime + " ]";
    }
}
