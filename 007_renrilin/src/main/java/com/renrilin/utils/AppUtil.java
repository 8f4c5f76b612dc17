package com.renrilin.utils;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties packed into one string ("key=value;key=value", used where commas already separate
 * fields) and program arguments read as properties.
 */
public final class AppUtil {
	private static final String PAIR_SEP = ";";
	private static final String KEY_SEP = "=";

	private AppUtil() {
	}

	/**
	 * Keys are sorted, so equal properties give equal strings.
	 */
	public static String toString(Properties props) {
		StringBuilder b = new StringBuilder();
		if (props != null) {
			for (String key : new TreeSet<String>(props.stringPropertyNames())) {
				if (b.length() > 0) {
					b.append(PAIR_SEP);
				}
				b.append(key).append(KEY_SEP).append(props.getProperty(key));
			}
		}
		return b.toString();
	}

	/**
	 * Reads what toString wrote; parts without a key and '=' are skipped.
	 */
	public static Properties fromString(String s) {
		Properties props = new Properties();
		if (s != null) {
			for (String pair : s.split(PAIR_SEP)) {
				int at = pair.indexOf(KEY_SEP);
				if (at > 0) {
					props.setProperty(pair.substring(0, at).trim(), pair.substring(at + 1).trim());
				}
			}
		}
		return props;
	}

	/**
	 * Arguments "name=value" (leading dashes are dropped); a bare "name" means name=true.
	 */
	public static Properties getCommandLineProperties(String[] args) {
		Properties props = new Properties();
		if (args != null) {
			for (String arg : args) {
				String a = arg.replaceFirst("^-+", "");
				if (a.isEmpty()) {
					continue;
				}
				int at = a.indexOf(KEY_SEP);
				if (at > 0) {
					props.setProperty(a.substring(0, at), a.substring(at + 1));
				} else if (at < 0) {
					props.setProperty(a, "true");
				}
			}
		}
		return props;
	}
}
