package com.renrilin.backup;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores a Compression by its enum name, so the config holds a plain string.
 */
public class CompressionConfigItem<T extends String> extends ConfigItem<String> {
	private static final long serialVersionUID = -2750134920462517370L;
	private static final Logger log = Logger.getLogger(CompressionConfigItem.class.getName());

	public CompressionConfigItem() {
	}

	public CompressionConfigItem(Compression value) {
		super(value.name());
	}

	/**
	 * An unset or unknown name logs a warning and reads as ON.
	 */
	public Compression get() {
		try {
			return Compression.valueOf(super.getValue());
		} catch (Throwable t) {
			DebugException e = new DebugException("Unable to read config item! " + this);
			log.log(Level.WARNING, "" + e.getMessage(), e);
		}
		return Compression.ON;
	}

	public void set(Compression value) {
		super.setValue(value.name());
	}
}
