package com.renrilin.utils;

import com.renrilin.logging.Format42;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import junit.framework.ComparisonFailure;
import junit.framework.TestCase;

/**
 * Base class for test cases. Configures Format42 and copies the entries of test.properties into the system properties that are not already set.
 */
public class SystemTestCase extends TestCase {
	private static final String TEST_PROPERTIES_PATH = "test.properties";

	static {
		// Format42 is configured once per class load, before any test instance is built.
		Properties props = new Properties();
		props.put("PropColumize", "false");
		props.put("PropCompressCategory", "true");
		Format42.use(props);
	}

	/**
	 * Runs for every test instance. Properties already set, e.g. by -D, are never overwritten. A
	 * missing test.properties is ignored, while a read failure fails the test.
	 */
	public SystemTestCase() {
		InputStream is = ClassLoader.getSystemResourceAsStream(TEST_PROPERTIES_PATH);
		if (is != null) {
			Properties props = new Properties();
			try {
				props.load(is);
			} catch (IOException e) {
				fail("Unable to load system properties.");
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			for (Iterator i = props.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				if (System.getProperty(key) == null) {
					System.setProperty(key, props.getProperty(key));
				}
			}
		}
	}

	/**
	 * Checks that one string contains another.
	 * 
	 * @param expected
	 *            Expected string contained by actual.
	 * @param actual
	 *            Actual string containing expected.
	 */
	public static void assertContains(String expected, String actual) {
		// A null actual throws NullPointerException, and an empty expected always passes.
		if (actual.indexOf(expected) < 0) {
			throw new ComparisonFailure(null, expected, actual);
		}
	}
}
