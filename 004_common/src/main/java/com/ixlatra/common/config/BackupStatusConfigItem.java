/*
 * Config item that stores a CPRule.BackupStatus as its enum constant name and converts it back on
 * read, falling back to SAFE.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupStatusConfigItem<T extends String> extends ConfigItem<String> {
    private static final long serialVersionUID = 3071968868970120034L;
    private static final Logger log = Logger.getLogger(BackupStatusConfigItem.class.getName());

    public BackupStatusConfigItem() {
    }

    public BackupStatusConfigItem(CPRule.BackupStatus value) {
        super(value.name());
    }

    /**
     * A null or unknown stored name makes valueOf throw; the failure is logged as a warning and
     * SAFE is returned, so callers never receive null.
     */
    public CPRule.BackupStatus get() {
        try {
            return CPRule.BackupStatus.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read config item! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
        return CPRule.BackupStatus.SAFE;
    }

    public void set(CPRule.BackupStatus status) {
        // Stores name(), so set(X) followed by get() returns X.
        super.setValue(status.name());
    }
}
