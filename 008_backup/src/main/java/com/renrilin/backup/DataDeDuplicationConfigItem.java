package com.renrilin.backup;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores a DataDeDuplication by its enum name, so the config holds a plain string.
 */
public class DataDeDuplicationConfigItem<T extends String> extends ConfigItem<String> {
	private static final long serialVersionUID = 4417745212391006410L;
	private static final Logger log = Logger.getLogger(DataDeDuplicationConfigItem.class.getName());

	public DataDeDuplicationConfigItem() {
	}

	public DataDeDuplicationConfigItem(DataDeDuplication value) {
		super(value.name());
	}

	/**
	 * An unset or unknown name logs a warning and reads as AUTOMATIC.
	 */
	public DataDeDuplication get() {
		try {
			return DataDeDuplication.valueOf(super.getValue());
		} catch (Throwable t) {
			DebugException e = new DebugException("Unable to read config item! " + this);
			log.log(Level.WARNING, "" + e.getMessage(), e);
		}
		return DataDeDuplication.AUTOMATIC;
	}

	public void set(DataDeDuplication value) {
		super.setValue(value.name());
	}
}
