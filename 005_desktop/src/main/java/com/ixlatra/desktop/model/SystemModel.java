/*
 * Keeps system-level state for observers: when the system resumes, whether it is busy, and whether
 * a data password is set; each setter notifies observers after storing.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

public class SystemModel extends Model {

    private long systemResumeTime = 0;
    private boolean systemBusy;
    
    private boolean dataPassword;

    private static SystemModel self;
    public static SystemModel getInstance() {
        assert self!=null : "Unable to get SystemModel, instance not created yet.";
        return self;
    }

    public SystemModel() {
        self = this;
    }

    /**
     * Returns milliseconds until resume, or 0 once that time has passed; with resume at 10000 and
     * now at 7000 it gives 3000.
     */
    public long getRemainingSystemResumeInMillis() {
        if (systemResumeTime > Time.getNowInMillis()) {
            long systemResumeTimeDiff = systemResumeTime - Time.getNowInMillis();
            return systemResumeTimeDiff;
        }
        return 0;
    }
    public boolean isSystemBusy() {
        return systemBusy;
    }
    public void setBackupStatsSummary(BackupStatsSummary bss) {
        Logger.getLogger(BackupStats.class.getName()).finer(String.valueOf(bss));
        // A null summary is only logged; state and observers stay untouched.
        if(bss != null) {
            this.systemResumeTime = bss.getResumeSystemTime();
            this.systemBusy = bss.isSystemBusy();
            notifyUpdate();
        }
    }

    public void setDataPassword(boolean dataPassword) {
        this.dataPassword = dataPassword;
        notifyUpdate();
    }

    public boolean isDataPassword() {
        return dataPassword;
    }
}
