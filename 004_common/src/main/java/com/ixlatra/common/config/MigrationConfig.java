package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;

/**
 * Extra command line arguments for the Windows user state migration tools: scanstate when a
 * profile is backed up, loadstate when it is imported. %NAME% is replaced by the environment
 * variable's value.
 */
public class MigrationConfig implements IConfigComponent {

    @ConfigId("migrationCmdLineArgsScanState")
    public ConfigItem<String> migrationCmdLineArgsScanState = new ConfigItem<String>();

    @ConfigId("migrationCmdLineArgsLoadState")
    public ConfigItem<String> migrationCmdLineArgsLoadState = new ConfigItem<String>();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ migrationCmdLineArgsScanState="
                + migrationCmdLineArgsScanState + ", migrationCmdLineArgsLoadState=" + migrationCmdLineArgsLoadState
                + " ]";
    }
}
