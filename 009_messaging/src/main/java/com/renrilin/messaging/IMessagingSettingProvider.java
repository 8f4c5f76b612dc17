package com.renrilin.messaging;

/**
 * Gives message handlers the current value of a setting, named by its setting definition.
 */
public interface IMessagingSettingProvider {

	public Object fetchSetting(Object settingDefinition);
}
