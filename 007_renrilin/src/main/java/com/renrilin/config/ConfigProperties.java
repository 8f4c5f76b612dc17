package com.renrilin.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Options for writing and reading config XML.
 * <ul>
 * <li>overwrittenMode: writing includes only items changed from their defaults; items read are
 * marked as changed.</li>
 * <li>systemProperties: "${name}" in values read is replaced by the system property name.</li>
 * <li>applyingDefaults: the XML holds defaults (from the server), so items marked
 * ConfigIgnoreDefaults and items changed here keep their value.</li>
 * <li>clientOnly: the XML comes from elsewhere, so items marked ConfigClientOnly keep their
 * value.</li>
 * </ul>
 */
public class ConfigProperties {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private boolean overwrittenMode;
	private boolean systemProperties;
	private boolean applyingDefaults;
	private boolean clientOnly;

	public ConfigProperties setOverwrittenMode(boolean overwrittenMode) {
		this.overwrittenMode = overwrittenMode;
		return this;
	}

	public boolean isOverwrittenMode() {
		return overwrittenMode;
	}

	public ConfigProperties setSystemProperties(boolean systemProperties) {
		this.systemProperties = systemProperties;
		return this;
	}

	public ConfigProperties setApplyingDefaults(boolean applyingDefaults) {
		this.applyingDefaults = applyingDefaults;
		return this;
	}

	public boolean isApplyingDefaults() {
		return applyingDefaults;
	}

	public ConfigProperties setClientOnly(boolean clientOnly) {
		this.clientOnly = clientOnly;
		return this;
	}

	public boolean isClientOnly() {
		return clientOnly;
	}

	/**
	 * Replaces "${name}" with the system property when systemProperties is set; unknown names stay.
	 */
	public String replace(String value) {
		if (!systemProperties || value == null || value.indexOf("${") < 0) {
			return value;
		}
		Matcher m = VARIABLE.matcher(value);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String v = System.getProperty(m.group(1));
			m.appendReplacement(b, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		m.appendTail(b);
		return b.toString();
	}
}
