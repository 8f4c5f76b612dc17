package com.renrilin.config;

import com.renrilin.event.Event;

/**
 * Sent to the listeners of a config item when its value changes. Subclasses name the setting and
 * need a public no-argument constructor; the source is the item.
 */
public abstract class AConfigItemModifiedEvent extends Event {
	private static final long serialVersionUID = 1L;

	public AConfigItemModifiedEvent() {
		super(null);
	}

	void setConfigItem(ConfigItem<?> item) {
		setSource(item);
	}

	public ConfigItem<?> getConfigItem() {
		return (ConfigItem<?>) getSource();
	}
}
