/*
 * Key names for upgrade properties, with a nested default for the keep setting.
 */
package com.ixlatra.common.upgrade;

public interface UpgradeProperty {
    public static final String COMMAND = "command";
    public static final String KEEP = "keep";
    public static final String FROM_VERSION = "fromVersion";
    public static final String TO_VERSION = "toVersion";
    public static final String PREFLIGHT_CLASSNAME = "preflightClassname";

    public interface Default {
        /**
         * Default value used for the KEEP key.
         */
        public static final int KEEP = 2;
    }
}
