/*
 * Wraps one Properties object and reads its values as trimmed strings, ints, longs, booleans and
 * dates. Every typed getter goes through getOptional, so trimming and null handling are the same
 * throughout. Required getters throw a RuntimeException for a missing key, and number getters
 * throw one for text that does not parse. Static helpers copy one Properties into another and load
 * a file into a Properties, and the instance methods delegate to them with the wrapped object.
 * Dates are written and read with one fixed pattern in the US locale.
 */
package com.renrilin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Typed access to a Properties object. Values are trimmed; a required property that is missing
 * throws a RuntimeException, as does a value that does not parse.
 */
public class PropertiesUtil {
	private static final Logger log = Logger.getLogger(PropertiesUtil.class.getName());

	private final Properties props;

	public PropertiesUtil(Properties props) {
		this.props = props;
	}

	public String getRequired(String name) {
		// A value of only whitespace trims to an empty string and counts as present, not missing.
		String value = getOptional(name);
		if (value == null) {
			throw new RuntimeException("Required property missing: " + name);
		}
		return value;
	}

	public String getOptional(String name) {
		// Properties.getProperty also searches the object's defaults list, so a default value
		// counts as present.
		String value = props.getProperty(name);
		return value != null ? value.trim() : null;
	}

	public String getOptional(String name, String defaultValue) {
		String value = getOptional(name);
		return value != null ? value : defaultValue;
	}

	public int getRequiredInt(String name) {
		return parseInt(name, getRequired(name));
	}

	public Integer getOptionalInt(String name) {
		String value = getOptional(name);
		// An empty value is still parsed and throws, e.g. key= gives "Property key is not an int".
		return value != null ? parseInt(name, value) : null;
	}

	public long getRequiredLong(String name) {
		return parseLong(name, getRequired(name));
	}

	public long getOptionalLong(String name, long defaultValue) {
		String value = getOptional(name);
		return value != null ? parseLong(name, value) : defaultValue;
	}

	public boolean getRequiredBoolean(String name) {
		// parseBoolean gives true only for "true" in any letter case; other text such as yes gives
		// false instead of throwing.
		return Boolean.parseBoolean(getRequired(name));
	}

	public Boolean getOptionalBoolean(String name) {
		String value = getOptional(name);
		return value != null ? Boolean.valueOf(value) : null;
	}

	public boolean getOptionalBoolean(String name, boolean defaultValue) {
		Boolean value = getOptionalBoolean(name);
		return value != null ? value : defaultValue;
	}

	public int getOptionalInt(String name, int defaultValue) {
		Integer value = getOptionalInt(name);
		return value != null ? value : defaultValue;
	}

	/**
	 * Reads a time stored by {@link #setDateFromTime(String, long)}; missing or unreadable gives the default.
	 */
	public long getTimeFromDate(String name, long defaultValue) {
		String value = getOptional(name);
		// Unlike the other getters, an empty value counts as missing here.
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			// A new SimpleDateFormat is made per call because that class is not thread-safe to
			// share.
			return new java.text.SimpleDateFormat(DATE_FORMAT, java.util.Locale.US).parse(value).getTime();
		} catch (java.text.ParseException e) {
			log.warning("Unreadable date property " + name + "=" + value);
			return defaultValue;
		}
	}

	/**
	 * Stores the time as a date (e.g. 2024-05-01T13:45:00.000+0000).
	 */
	public void setDateFromTime(String name, long time) {
		// The Z in the pattern writes the offset of the JVM's default time zone, and parsing
		// honours it, so reading the value back gives the same millisecond time.
		props.setProperty(name, new java.text.SimpleDateFormat(DATE_FORMAT, java.util.Locale.US).format(new java.util.Date(time)));
	}

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * Copies every property of another into these properties, replacing existing values.
	 */
	public void setFromAnother(Properties another) {
		setFromAnother(props, another);
	}

	public void load(String filename, boolean required) {
		load(filename, props, required);
	}

	public void dumpProperties() {
		for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(props).entrySet()) {
			System.out.println(e.getKey() + "=" + e.getValue());
		}
	}

	public void dumpProperties(Logger logger, Level level) {
		// The isLoggable check skips copying and sorting the properties when the level is off.
		if (logger.isLoggable(level)) {
			for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(props).entrySet()) {
				logger.log(level, e.getKey() + "=" + e.getValue());
			}
		}
	}

	public static void setFromAnother(Properties to, Properties from) {
		// stringPropertyNames includes names from the source's defaults list and skips entries
		// whose key or value is not a String.
		for (String name : from.stringPropertyNames()) {
			to.setProperty(name, from.getProperty(name));
		}
	}

	public static void load(String filename, Properties props) {
		load(filename, props, true);
	}

	/**
	 * Loads the file's properties into props. A missing or unreadable file throws when required and
	 * is only logged otherwise.
	 */
	public static void load(String filename, Properties props, boolean required) {
		File file = filename != null ? new File(filename) : null;
		// A null name or a path that is a directory is treated like a missing file.
		if (file == null || !file.isFile()) {
			if (required) {
				throw new RuntimeException("Required properties file missing: " + filename);
			}
			log.fine("No properties file " + filename);
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			// Properties.load with a stream reads the file as ISO-8859-1, with escapes for other
			// characters.
			props.load(in);
		} catch (IOException e) {
			if (required) {
				throw new RuntimeException("Unable to read properties file " + filename + ", " + e, e);
			}
			log.log(Level.WARNING, "Unable to read properties file " + filename + ", " + e, e);
		}
	}

	private static int parseInt(String name, String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// The exception wraps the parse failure and names the property, so callers see which
			// key was bad.
			throw new RuntimeException("Property " + name + " is not an int: " + value, e);
		}
	}

	private static long parseLong(String name, String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new RuntimeException("Property " + name + " is not a long: " + value, e);
		}
	}
}
