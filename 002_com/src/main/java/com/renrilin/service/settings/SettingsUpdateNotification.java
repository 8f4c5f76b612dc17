/*
 * Carries the names of the settings that one updateSettings call changed, in a read-only set;
 * listeners test a definition by its name.
 */
package com.renrilin.service.settings;

import com.renrilin.setting.SettingDefinition;

import java.util.Collections;
import java.util.Set;

/**
 * Posted on the event bus when settings changed.
 */
public class SettingsUpdateNotification {

    private final Set<String> changed;

    public SettingsUpdateNotification(Set<String> changed) {
        this.changed = Collections.unmodifiableSet(changed);
    }

    public boolean hasSettingChanged(SettingDefinition<?> setting) {
        // The match is by name only, so any definition with that name counts.
        return changed.contains(setting.getName());
    }

    public Set<String> getChanged() {
        return changed;
    }

    @Override
    public String toString() {
        return "SettingsUpdateNotification" + changed;
    }
}
