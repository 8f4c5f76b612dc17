/*
 * Static access point to one shared text-resource object built from the "txt" bundle, plus a
 * console routine for checking translations. getTextInstance creates that object on first use,
 * every lookup helper goes through it, and clearInstance discards it so the next lookup builds a
 * fresh one.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPConstant;
import com.renrilin.i18n.Text;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * CPText - convenient static access to the text resources.
 */
public class CPText {

    /**
     * Base name used for both the runtime lookup object and the locale-specific properties files
     * that main checks.
     */
    private static final String BUNDLE_NAME = "txt";

    private static Text text;

    /** {@value} */
    public static final String EMPTY = "";

    /** {@value} */
    public static final String NEWLINE = "\n";

    /** {@value} */
    public static final String SPACE = " ";

    /** {@value} */
    public static final String QUOTE = "!";

    private CPText() {}

    /**
     * Creates the object on the first call and returns the same one on later calls until
     * clearInstance resets it.
     */
    public static Text getTextInstance() {
        if (text == null) {
            text = new Text(BUNDLE_NAME);
        }
        return text;
    }

    /**
     * Nulling the field forces the next getTextInstance call to construct a new object from the
     * bundle.
     */
    public static void clearInstance() {
        text = null;
    }

    public static String getString(String key, Object... objects) {
        return getTextInstance().getString(key, objects);
    }

    public static String getPlural(String key, long files) {
        return getTextInstance().getPlural(key, files);
    }

    public static String getElapsedTimeString(long millis) {
        return getTextInstance().getElapsedTimeString(millis);
    }

    public static String getElapsedTimeString(long millis, boolean round) {
        return getTextInstance().getElapsedTimeString(millis, round);
    }

    /**
     * For each supported locale other than English, prints every key in the English bundle that
     * has no value in that locale's properties file.
     */
    public static void main(String[] args) {
        ResourceBundle english = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ENGLISH);

        System.out.println("\n\n******************");
        System.out.println("\n\n*** Duplicates ***");
        System.out.println("\n\n******************\n");
        for (Locale l : CPConstant.SUPPORTED_LOCALES) {
            if (l.equals(Locale.ENGLISH)) {
                continue;
            }

            System.out.println("\n\n*** " + l.toString() + " ***");
            Properties lang = new Properties();
            PropertiesUtil.load("lang/" + BUNDLE_NAME + "_" + l.toString() + ".properties", lang);

            Enumeration<String> e = english.getKeys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                String value = lang.getProperty(key);

                // A key counts as missing both when it is absent and when it has no value.
                if (!LangUtils.hasValue(value)) {
                    // This will list entries that are missing.
                    System.out.println(key);
                }
            }



        }

    }

}
