package com.renrilin.utils;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility query class which provides statically typed access to system properties so clients don't have to parse strings all the time.
 * In addition it provides useful methods for determining various aspects of the operating system.
 */
@SuppressWarnings("nls")
public class SystemProperties {
	private static final Logger log = Logger.getLogger(SystemProperties.class.getName());

	/**
	 * The static getters below delegate to this wrapper around the JVM system properties.
	 */
	private static PropertiesUtil props = new PropertiesUtil(System.getProperties());

	private static Os os;
	private static OsVersion osVersion;
	private static String winOSRoot = "C:"; // C: is usually our default on windows
	private static boolean cpuLittleEndian = true; // we are usually little endian

	static {
		osVersion = OsVersion.Other; // initialize as unknown

		String osName = System.getProperty("os.name");
		os = getOs(osName);
		// Windows versions are matched by prefix: "6.x" maps to WindowsVista, "5.x" to WindowsXp,
		// and anything else stays Other.
		String osVersionString = System.getProperty("os.version").toLowerCase();
		if (os.equals(Os.Windows)) {
			if (osVersionString.startsWith("6.")) {
				osVersion = OsVersion.WindowsVista;
			} else if (osVersionString.startsWith("5.")) {
				osVersion = OsVersion.WindowsXp;
			} else {
				// TODO add Win 95, 98, 3.1 etc. detection
			}

			// calculate the windows drive letter root, e.g. "C:"
			String tmp = System.getProperty("java.io.tmpdir");
			if (LangUtils.hasValue(tmp)) {
				// The drive is taken from the temp dir, e.g. "D:\Temp" gives index 1 and "D:".
				// With no colon, the "C:" default stays.
				int index = tmp.indexOf(":");
				if (index > -1) {
					winOSRoot = tmp.substring(0, index) + ":";
				}
			}
		} else if (os.equals(Os.Macintosh)) {
			// TODO add lots more OS variants here.
			if (osVersionString.startsWith("10.5")) {
				osVersion = OsVersion.MacLeopard;
			} else if (osVersionString.startsWith("10.4")) {
				osVersion = OsVersion.MacTiger;
			}
		} else {
			// TODO determine major OSes and how to determine which version they are.
		}

		// Prefer sun.cpu.endian. Otherwise fall back to the unicode encoding name, where e.g.
		// "UnicodeLittle" lowercased contains "little". If both are absent, the little-endian
		// default stays.
		String endian = System.getProperty("sun.cpu.endian", "").toLowerCase();
		if (LangUtils.hasValue(endian)) {
			cpuLittleEndian = "little".equals(endian);
		} else {
			endian = System.getProperty("sun.io.unicode.encoding", "").toLowerCase();
			if (LangUtils.hasValue(endian)) {
				cpuLittleEndian = endian.indexOf("little") > -1;
			}
		}
	}

	/**
	 * Case-insensitive pattern match on the OS name. Windows is tested first, and Mac needs "mac"
	 * before "os", e.g. "Mac OS X". A null or unmatched name gives Other.
	 */
	public static Os getOs(String osName) {
		// TODO: compare/merge with PlatformUtil.getPlatform()

		if (osName != null) {
			osName = osName.toLowerCase();
			// TODO add lots more OS variants here (AS400 etc.) and how to ascertain them. disregard arch (e.g. os=mac, arch=ppc/x86)
			if (osName.matches(".*windows.*")) {
				return Os.Windows;
			} else if (osName.matches(".*linux.*")) {
				return Os.Linux;
			} else if (osName.matches(".*mac.*os.*")) {
				return Os.Macintosh;
			} else if (osName.matches(".*sunos.*")) {
				return Os.Solaris;
			}
		}
		return Os.Other;
	}

	/**
	 * On windows systems, this is the windows OS root drive, e.g., "C:". Otherwise it is "C:";
	 * 
	 * @return the windows OS root drive letter
	 */
	public static String getWinOSRoot() {
		return winOSRoot;
	}

	/**
	 * Tells if the CPU has a little-endian or big-endian byte order. Needed for things like unicode string decoding/encoding.
	 * 
	 * @return true if CPU is little endian, false if big endian.
	 */
	public static boolean isCpuLittleEndian() {
		return cpuLittleEndian;
	}

	/**
	 * Sets a JVM system property; the getters here read the same properties.
	 */
	public static void setProperty(String propertyName, String value) {
		System.setProperty(propertyName, value);
	}

	public static String getRequired(String propertyName) {
		return props.getRequired(propertyName);
	}

	public static String getOptional(String propertyName) {
		return props.getOptional(propertyName);
	}

	public static String getOptional(String propertyName, String defaultValue) {
		return props.getOptional(propertyName, defaultValue);
	}

	public static long getOptionalLong(String propertyName, long defaultValue) {
		return props.getOptionalLong(propertyName, defaultValue);
	}

	public static int getRequiredInt(String propertyName) {
		return props.getRequiredInt(propertyName);
	}

	public static Integer getOptionalInt(String propertyName) {
		return props.getOptionalInt(propertyName);
	}

	/**
	 * Reads System.getProperty directly and trims surrounding whitespace. An unset property gives
	 * the default. A set but non-numeric or empty value throws a RuntimeException wrapping the
	 * parse error.
	 */
	public static int getOptionalInt(String propertyName, int defaultValue) {
		int value = defaultValue;
		String propertyValue = null;
		try {
			propertyValue = System.getProperty(propertyName);
			if (propertyValue != null) {
				value = Integer.parseInt(propertyValue.trim());
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to parse not-null '" + propertyValue + "' as a long.", e);
		}
		return value;
	}

	public static long getRequiredLong(String propertyName) {
		return props.getRequiredLong(propertyName);
	}

	public static boolean getRequiredBoolean(String propertyName) {
		return props.getRequiredBoolean(propertyName);
	}

	public static Boolean getOptionalBoolean(String propertyName) {
		return props.getOptionalBoolean(propertyName);
	}

	public static boolean getOptionalBoolean(String propertyName, boolean defaultValue) {
		return props.getOptionalBoolean(propertyName, defaultValue);
	}

	/**
	 * Dumps all system properties.
	 */
	public static void dumpProperties() {
		props.dumpProperties();
	}

	/**
	 * Dumps all system properties to the given logger at the given level.
	 */
	public static void dumpProperties(Logger log, Level lvl) {
		// When the level is disabled, nothing is logged, not even the header.
		if (log.isLoggable(lvl)) {
			log.log(lvl, "**** SYSTEM PROPERTIES ****");
			props.dumpProperties(log, lvl);

			// Also log some other things that might be valuable to see
			log.log(lvl, "Locale.getDefault()=" + Locale.getDefault());
			log.log(lvl, "Charset.defaultCharset()=" + Charset.defaultCharset());
		}
	}

	/**
	 * An unset build env counts as "dev", so isDevEnv is true by default while isPrdEnv is false.
	 */
	public static boolean isPrdEnv() {
		return System.getProperty(SystemProperty.BUILD_ENV, "dev").equalsIgnoreCase("prd");
	}

	public static boolean isDevEnv() {
		return System.getProperty(SystemProperty.BUILD_ENV, "dev").equalsIgnoreCase("dev");
	}

	/**
	 * Unlike isDevEnv, this is true only when the property is explicitly set to "dev".
	 */
	public static boolean isDevEnvSpecified() {
		String val = System.getProperty(SystemProperty.BUILD_ENV);
		return val != null ? val.equalsIgnoreCase("dev") : false;
	}

	public static boolean isOs(Os os) {
		// The parameter shadows the static field, so the field is qualified by class name.
		return SystemProperties.os.equals(os);
	}

	public static boolean isOsVersion(OsVersion version) {
		return osVersion.equals(version);
	}

	public static Os getOs() {
		return os;
	}

	/**
	 * True when the JVM runs as a 64-bit process, e.g. os.arch "amd64" or "aarch64".
	 */
	public static boolean isArch64bit() {
		return System.getProperty("os.arch", "").contains("64");
	}

	public static OsVersion getOsVersion() {
		return osVersion;
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * Gets the current user's home directory on any platform.
	 * 
	 * @return the user's home directory.
	 */
	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * True when running for the whole machine rather than one user: as root on Unix, or as the
	 * SYSTEM account (or a machine account, "NAME$") on Windows.
	 */
	public static boolean isRootInstall() {
		String user = getUserName();
		if (user == null) {
			return false;
		}
		if (isOs(Os.Windows)) {
			return user.equalsIgnoreCase("SYSTEM") || user.endsWith("$");
		}
		return user.equals("root");
	}

	public static List<String> getUserHomes() {
		// FIXME make an equivalent method in FileUtility that grabs all unix-style users for you.
		List<String> userHomes = new ArrayList<String>();
		String userBase = null;
		// TODO expand to the other OSes
		if (isOs(Os.Windows)) {
			// TODO This hasn't been tested on different windows versions.
			if (isOsVersion(OsVersion.WindowsVista)) {
				// A forward slash is appended to the drive root, e.g. "C:/Users".
				userBase = winOSRoot + "/Users";
			} else {
				userBase = winOSRoot + "/Documents and Settings";
			}
		} else if (isOs(Os.Macintosh)) {
			userBase = "/Users";
		} else {
			userBase = "/home"; // works for *nix systems
		}

		if (userBase != null) {
			File base = new File(userBase);
			if (base.exists()) {
				// listFiles returns null if the path is not a directory or cannot be read.
				File[] files = base.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file.isDirectory()) {
							String safePath = FileUtility.fixSeparators(file.getAbsolutePath());

							// On Mac, paths containing "Deleted Users" are skipped. On other OSes
							// every subdirectory is kept.
							if (!isOs(Os.Macintosh) || safePath.indexOf(MAC_DELETED_USERS) <= -1) {
								userHomes.add(safePath);
							}
						}
					}
				}
			}
		}
		return userHomes;
	}

	// There's probably a better place to put these, but where exactly I
	// don't know yet. Needed them in as low a layer as I could get them
	// into.
	private static final String MAC_DELETED_USERS = "Deleted Users";

	/**
	 * Call the garbage collector, logging the memory usage before and after.
	 * 
	 * @param msg
	 *            Puts this in the log line so we know what code was calling the GC...
	 */
	public static final void gc(String msg) {
		gc(msg, Level.FINER);
	}

	/**
	 * Call the garbage collector, logging the memory usage before and after.
	 * 
	 * @param msg
	 *            Puts this in the log line so we know what code was calling the GC...
	 * @param lvl
	 *            The level to log the GC at.
	 */
	public static final void gc(String msg, Level lvl) {
		// Memory is logged before and after so the log shows what the collection freed. System.gc
		// is only a request to the JVM.
		logMemory(msg, lvl);

		log.log(lvl, "===  GARBAGE COLLECT: " + msg + " ===");
		System.gc();

		logMemory(msg, lvl);
	}

	public static final void logMemory(String msg, Level lvl) {
		Runtime r = Runtime.getRuntime();

		// All three figures come from the current Runtime and are formatted in MB.
		log.log(lvl, "== MEMORY " + msg + "; maxMemory=" + com.renrilin.io.Byte.formatInMB(r.maxMemory()) + ", totalMemory=" + com.renrilin.io.Byte.formatInMB(r.totalMemory()) + ", freeMemory=" + com.renrilin.io.Byte.formatInMB(r.freeMemory()));
	}

	/**
	 * For simple testing of a certain system property.
	 */
	public static void main(String[] args) {
		System.out.println("os: " + getOs());
		dumpProperties();
	}
}
