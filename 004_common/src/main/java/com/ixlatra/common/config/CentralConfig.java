/*
 * Config component with two items: a website host with no default, and a flag to hide the
 * destination usage setting that defaults to false; both are marked to ignore defaults.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;

public class CentralConfig implements IConfigComponent {

    @ConfigId("websiteHost")
    @ConfigIgnoreDefaults
    public ConfigItem<String> websiteHost = new ConfigItem<>();

    @ConfigId("hideDestinationUsageSetting")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> hideDestinationUsageSetting = new ConfigItem<Boolean>(false);

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CentralConfig[");
        b.append("websiteHost = ").append(websiteHost);
        b.append("]");
        return b.toString();
    }
}
