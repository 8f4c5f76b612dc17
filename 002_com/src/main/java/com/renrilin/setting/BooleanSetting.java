/*
 * Parses setting text strictly as a boolean, so "yes" or "1" give null and the settings manager
 * falls back to the default.
 */
package com.renrilin.setting;

public class BooleanSetting extends SettingDefinition<Boolean> {

    public BooleanSetting(String name, Boolean defaultValue) {
        super(name, defaultValue);
    }

    /**
     * Only "true" and "false" (any case) are values.
     */
    @Override
    public Boolean parse(String text) {
        String t = text.trim();
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.valueOf(t);
        }
        return null;
    }
}
