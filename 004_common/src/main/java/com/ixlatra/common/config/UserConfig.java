/*
 * Holds one user's config: a user id, a manifest path and a manifestPathDefault flag. Instances
 * are ordered by userId through compareTo, and isComparableValid reports whether an id is present.
 * clone() builds a fresh instance with the three values copied, and UserConfigSet looks up or
 * creates entries by userId.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigComparable;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

public class UserConfig implements IConfigComponent, ConfigComparable<UserConfig>, Cloneable, Serializable {
    private static final long serialVersionUID = 4135509733775254272L;

    @ConfigId("userId")
    public ConfigItem<Integer> userId = new ConfigItem<Integer>();

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(false);

    public UserConfig() {
    }

    public UserConfig(final Integer userId) {
        this.userId.setValue(userId);
    }

    /**
     * compareTo needs a non-null userId on both sides; this reports whether this instance has one.
     */
    public boolean isComparableValid() {
        return (this.userId.getValue() != null);
    }

    /**
     * Delegates to Integer.compareTo: ids 3 and 7 give a negative result, and equal ids give 0.
     */
    public int compareTo(final UserConfig o) {
        return this.userId.getValue().compareTo(o.userId.getValue());
    }

    /**
     * Copies values into new ConfigItem objects rather than sharing them, so setting a value on
     * the clone leaves this instance unchanged.
     */
    @Override
    public Object clone() {
        final UserConfig conf = new UserConfig(this.userId.getValue());
        conf.manifestPath.setValue(this.manifestPath.getValue());
        conf.manifestPathDefault.setValue(this.manifestPathDefault.getValue());
        return conf;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        sb.append("userId = ").append(this.userId);
        sb.append(", manifestPath = ").append(this.manifestPath);
        sb.append(", manifestPathDefault = ").append(this.manifestPathDefault);
        sb.append("]");
        return sb.toString();
    }
}
