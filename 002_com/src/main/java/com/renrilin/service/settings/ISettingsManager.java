package com.renrilin.service.settings;

import com.lorbetec.service.settings.SettingValue;
import com.renrilin.setting.SettingDefinition;

import java.util.Collection;

/**
 * The settings of this computer. A change is posted on the service's event bus as a
 * {@link SettingsUpdateNotification}.
 */
public interface ISettingsManager {

    /**
     * @return the computer-wide value, else the setting's default
     */
    <T> T getGeneralSetting(SettingDefinition<T> setting);

    /**
     * Store the values; the unlocked, valid ones that differ from what is stored are saved and
     * announced.
     *
     * @return the names of the settings that changed
     */
    Collection<String> updateSettings(Collection<SettingValue> values);
}
