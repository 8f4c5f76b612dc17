package com.ixlatra.desktop.task.settings;

/**
 * Thrown by a settings check to stop at the first modified setting; the message names it.
 */
public class SettingModifiedException extends Exception {

    private static final long serialVersionUID = -4216830126702981432L;

    private final String name;

    public SettingModifiedException(String setting) {
        super(setting);
        this.name = setting;
    }

    /**
     * The name of the modified setting.
     */
    public String getName() {
        return name;
    }
}
