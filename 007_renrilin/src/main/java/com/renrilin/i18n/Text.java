package com.renrilin.i18n;

import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * The texts of the user interface in the default locale's language. The bundle is found on the
 * class path or, failing that, as lang/&lt;name&gt;[_&lt;locale&gt;].properties below the working
 * directory. A missing key gives "!key!".
 */
public class Text {
	private static final Logger log = Logger.getLogger(Text.class.getName());

	private static final String LANG_DIR = "lang";
	private static final String[] DURATION_KEYS = { Time.DurationLabelProperty.LESS_THAN_ONE_MINUTE, Time.DurationLabelProperty.MINUTE,
			Time.DurationLabelProperty.MINUTES, Time.DurationLabelProperty.HOUR, Time.DurationLabelProperty.HOURS, Time.DurationLabelProperty.DAY,
			Time.DurationLabelProperty.DAYS, Time.DurationLabelProperty.MONTH, Time.DurationLabelProperty.MONTHS, Time.DurationLabelProperty.YEAR,
			Time.DurationLabelProperty.YEARS };

	private static volatile Text instance;

	private final ResourceBundle bundle;
	private final java.util.Properties durationLabels = new java.util.Properties();

	public Text(String bundleName) {
		this.bundle = loadBundle(bundleName, Locale.getDefault());
		if (bundle != null) {
			for (String key : DURATION_KEYS) {
				if (bundle.containsKey(key)) {
					durationLabels.setProperty(key, bundle.getString(key));
				}
			}
		}
	}

	public static Text getInstance() {
		return instance;
	}

	public static void setInstance(Text text) {
		instance = text;
	}

	/**
	 * The text for the key with "{0}"-style arguments filled in.
	 */
	public String getString(String key, Object... objects) {
		String value = null;
		if (bundle != null && bundle.containsKey(key)) {
			value = bundle.getString(key);
		}
		if (value == null) {
			return "!" + key + "!";
		}
		return objects == null || objects.length == 0 ? value : MessageFormat.format(value, objects);
	}

	/**
	 * The text for key (count 1) or key + "s" (any other count), with the count as {0}: "3 files".
	 */
	public String getPlural(String key, long count) {
		return getString(count == 1 ? key : key + "s", count);
	}

	public String getElapsedTimeString(long millis) {
		return getElapsedTimeString(millis, false);
	}

	public String getElapsedTimeString(long millis, boolean round) {
		return Time.getElapsedTimeString(millis, round, durationLabels);
	}

	private static ResourceBundle loadBundle(String name, Locale locale) {
		try {
			return ResourceBundle.getBundle(name, locale);
		} catch (MissingResourceException e) {
			// not on the class path, try the lang directory
		}
		String[] suffixes = { "_" + locale.toString(), "_" + locale.getLanguage(), "" };
		for (String suffix : suffixes) {
			File file = new File(LANG_DIR, name + suffix + ".properties");
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					return new PropertyResourceBundle(in);
				} catch (IOException e) {
					log.warning("Unable to read " + file + ", " + e);
				}
			}
		}
		log.warning("No text bundle " + name + " for locale " + locale);
		return null;
	}
}
