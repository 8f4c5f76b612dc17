/*
 * Implements ISettingsManager over the universal storage and Guava's EventBus. Reads parse the
 * stored text with the setting's own parser and fall back to its default. Updates write only
 * values that differ, collect the changed names in first-seen order and post one notification for
 * the whole batch after every write is done.
 */
package com.renrilin.service.settings;

import com.lorbetec.service.settings.SettingValue;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.setting.SettingDefinition;
import com.google.common.eventbus.EventBus;
import com.google.inject.Singleton;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Settings kept in the universal storage, one property per setting and scope
 * ("setting.NAME" for the computer, "setting.NAME.ID" for a backup set).
 */
@Singleton
public class SettingsManager implements ISettingsManager {
    private static final Logger log = LoggerFactory.getLogger(SettingsManager.class, "SETTINGS:: ");
    static final String PREFIX = "setting.";

    private final UniversalStorageService storage;
    private final EventBus eventBus;

    @Inject
    public SettingsManager(UniversalStorageService storage, EventBus eventBus) {
        this.storage = storage;
        this.eventBus = eventBus;
    }

    @Override
    public <T> T getGeneralSetting(SettingDefinition<T> setting) {
        // Text the definition cannot parse also falls back to the default, e.g. "yes" for a
        // BooleanSetting.
        T value = storage.getPropertyString(PREFIX + setting.getName()).map(setting::parse).orElse(null);
        return value != null ? value : setting.getDefaultValue();
    }

    @Override
    public Collection<String> updateSettings(Collection<SettingValue> values) {
        Set<String> changed = new LinkedHashSet<>();
        for (SettingValue v : values) {
            if (!v.isValid() || v.isLocked()) {
                log.debug("SKIP setting {}, invalid or locked", v.getKeyName());
                continue;
            }
            // A BACKUP_SET value with no id is stored under the general key, "setting.foo" instead
            // of "setting.foo.7".
            String key = PREFIX + v.getKeyName()
                    + (v.getScope() == SettingScope.BACKUP_SET && v.getBackupSetId() != null ? "." + v.getBackupSetId() : "");
            // Comparing first spares a file rewrite and a change report when the text is
            // identical.
            if (!Objects.equals(storage.getPropertyString(key).orElse(null), v.getValue())) {
                storage.setPropertyString(key, v.getValue());
                changed.add(v.getKeyName());
            }
            // Saved is set even when nothing was written, so it means accepted, not changed.
            v.setSaved(true);
        }
        if (!changed.isEmpty()) {
            log.info("Settings changed: {}", changed);
            eventBus.post(new SettingsUpdateNotification(changed));
        }
        return changed;
    }
}
