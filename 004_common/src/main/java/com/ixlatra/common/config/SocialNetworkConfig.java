/*
 * Collects the social-network data kept in config. This is a computers item and a users item, each
 * written through its own XML transformer, plus two sets of per-computer and per-user configs
 * declared with @ConfigSetId. clear() empties all four at once.
 */
package com.ixlatra.common.config;

import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSetId;
import com.renrilin.xml.annotation.XmlTransformer;

public class SocialNetworkConfig implements IConfigComponent {

    @ConfigId("computers")
    @ConfigDev
    @ConfigIgnoreDefaults
    @XmlTransformer(ComputersXmlTransformer.class)
    public ComputersConfigItem computers = new ComputersConfigItem();
    @ConfigId("users")
    @ConfigDev
    @ConfigIgnoreDefaults
    @XmlTransformer(UsersXmlTransformer.class)
    public UsersConfigItem users = new UsersConfigItem();
    /**
     * The set is stored under "computerConfigs", with each member written as a "computerConfig"
     * element of type ComputerConfig. userConfigs below follows the same scheme with UserConfig.
     */
    @ConfigIgnoreDefaults
    @ConfigSetId(id = "computerConfigs", childId = "computerConfig", type = ComputerConfig.class)
    public ComputerConfigSet<ComputerConfig> computerConfigs = new ComputerConfigSet<ComputerConfig>();
    @ConfigIgnoreDefaults
    @ConfigSetId(id = "userConfigs", childId = "userConfig", type = UserConfig.class)
    public UserConfigSet<UserConfig> userConfigs = new UserConfigSet<UserConfig>();

    public SocialNetworkConfig() {
        // nothing to do
    }

    /**
     * Clears the two items, then the two sets; nothing is saved here.
     */
    public void clear() {
        this.computers.clear();
        this.users.clear();
        this.computerConfigs.clear();
        this.userConfigs.clear();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("SocialNetworkConfig[");
        b.append("computers = ").append(this.computers);
        b.append(", users = ").append(this.users);
        b.append(", computerConfigs = ").append(this.computerConfigs);
        b.append(", userConfigs = ").append(this.userConfigs);
        b.append("]");
        return b.toString();
    }
}
