/*
 * Config item whose value is a mutable FileHandlerParams; the pattern accessors read and change
 * that object in place instead of replacing it.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.logging.FileHandlerParams;

/**
 * Config item holding the settings of a log file handler.
 */
public class FileHandlerConfigItem extends ConfigItem<FileHandlerParams> {
	private static final long serialVersionUID = 1L;

	public FileHandlerConfigItem() {
		super(new FileHandlerParams());
	}

	public FileHandlerConfigItem(String pattern, int limit, int count, boolean append) {
		super(new FileHandlerParams(pattern, limit, count, append));
	}

	public String getPattern() {
		return getValue().getPattern();
	}

	public void setPattern(String pattern) {
		// Changing the held object in place bypasses setValue, so the item is marked overwritten
		// here to be saved, and no modified event reaches listeners.
		setOverwritten(true);
		getValue().setPattern(pattern);
	}
}
