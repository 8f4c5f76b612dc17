package com.renrilin.i18n;

import java.util.Locale;

public final class LocaleUtil {

	private LocaleUtil() {
	}

	/**
	 * The locale named like Locale.toString, e.g. "en", "en_US" or "de_DE_EURO"; no name gives the
	 * default locale.
	 */
	public static Locale getLocale(String name) {
		if (name == null || name.trim().isEmpty()) {
			return Locale.getDefault();
		}
		String[] parts = name.trim().split("[_-]", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}
}
