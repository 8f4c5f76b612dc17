/*
 * Parses setting text as a long after trimming, e.g. " 42 " gives 42, and returns null for
 * anything else.
 */
package com.renrilin.setting;

public class LongSetting extends SettingDefinition<Long> {

    public LongSetting(String name, Long defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Long parse(String text) {
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
