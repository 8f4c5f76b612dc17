package com.renrilin.config;

import java.io.File;
import java.util.logging.Level;

/**
 * A config kept in an XML file.
 */
public abstract class AConfigFile extends AConfig {
	private static final String DEFAULT_CONF_PATH = "conf";

	private File configXmlFile;

	public AConfigFile() {
	}

	public AConfigFile(File configXmlFile) {
		this.configXmlFile = configXmlFile;
	}

	public File getConfigXmlFile() {
		return configXmlFile;
	}

	public void setConfigXmlFile(File configXmlFile) {
		this.configXmlFile = configXmlFile;
	}

	/**
	 * The directory of the config file ("conf" while there is none).
	 */
	public String getConfPath() {
		File parent = configXmlFile != null ? configXmlFile.getAbsoluteFile().getParentFile() : null;
		return parent != null ? parent.getPath() : new File(DEFAULT_CONF_PATH).getAbsolutePath();
	}

	/**
	 * Reads the config file when it exists.
	 * 
	 * @return true when the file exists but could not be read
	 */
	public boolean load() throws Exception {
		if (configXmlFile == null || !configXmlFile.exists()) {
			return false;
		}
		try {
			fromXml(new ConfigProperties());
			return false;
		} catch (Exception e) {
			getLog().log(Level.WARNING, "Unable to read config file " + configXmlFile + ", " + e, e);
			return true;
		}
	}

	/**
	 * Reads the config file with the given properties.
	 */
	public void fromXml(ConfigProperties props) throws Exception {
		fromXml(configXmlFile, props);
	}

	public void save() {
		save(true);
	}

	/**
	 * Writes the config file; without defaults only the items changed from their defaults are
	 * written. A failure is logged.
	 */
	public void save(boolean writeDefaults) {
		try {
			toXml(configXmlFile, new ConfigProperties().setOverwrittenMode(!writeDefaults));
		} catch (Exception e) {
			getLog().log(Level.WARNING, "Unable to save config file " + configXmlFile + ", " + e, e);
		}
	}
}
