package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.LangUtils;

/**
 * A computer's name as a config item. Like Computer.setName, names are trimmed and cut to 30
 * characters.
 */
public class MachineNameConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = -5702658431932094613L;

    public static final int MAX_LENGTH = 30;

    public MachineNameConfigItem() {
    }

    @Override
    public ConfigItem<String> setValue(String value) {
        if (LangUtils.hasValue(value)) {
            value = value.trim();
            if (value.length() > MAX_LENGTH) {
                value = value.substring(0, MAX_LENGTH);
            }
        }
        return super.setValue(value);
    }
}
