/*
 * Keeps the running program's version and minimum compatible version as epoch milliseconds, parsed
 * from fixed timestamp strings in FORMAT. Both values live in static fields, and setVersion can
 * replace the version while the program runs. Formatting helpers render a version in GMT with any
 * date pattern. checkVersions compares the local values with a peer's. main writes build version
 * properties or prints the version.
 */
package com.ixlatra.common;

import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CPVersion {

    private static final Logger log = Logger.getLogger(CPVersion.class.getName());

    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";
    public static final String DISPLAY_FORMAT = "M.d.yyyy";

    /**
     * Both strings are identical, so the version and the minimum version start out equal.
     */
    private static final String VERSION_DATETIME = "2008-12-22T23:13:12:002+0000";

    private static final String MIN_VER_DATETIME = "2008-12-22T23:13:12:002+0000";

    /**
     * Static fields initialize top to bottom, and the parse may log on failure, so log must stay
     * declared above these two fields.
     */
    private static long version = getVersionByDatetime(VERSION_DATETIME);

    private static long minimumVersion = getVersionByDatetime(MIN_VER_DATETIME);

    private static final String VERSION_MAJOR = "1";

    /**
     * Formatting in GMT keeps version strings independent of the machine's time zone; parsing
     * takes its offset from the "+0000" in the string.
     */
    private static final TimeZone gmt = TimeZone.getTimeZone("GMT");

    public static final Pattern PATTERN_NUMERIC_VERSION = Pattern.compile("\\d+");

    // Utility methods.

    private static long getVersionByDatetime(final String datetime) {
        try {
            return Time.parseDateFromString(FORMAT, datetime).getTime();
        } catch (ParseException e) {
            log.log(Level.WARNING, "Unable to parse version string. " + e.getMessage(), e);
            // An unparseable string yields 0, the epoch start, so a bad setVersion(String)
            // silently sets the version to 0.
            return 0;
        }
    }

    // Accessors.

    public static long getVersion() {
        return version;
    }

    public static long getMinimumVersion() {
        return minimumVersion;
    }

    public static void setVersion(final long version) {
        CPVersion.version = version;
    }

    public static void setVersion(final String datetime) {
        CPVersion.version = getVersionByDatetime(datetime);
    }

    public static String asString() {
        return asString(getVersion());
    }

    public static String asString(final long lVersion) {
        // Produces "<millis> (<FORMAT rendering>)", so logs show both the raw number and a
        // readable timestamp.
        return "" + lVersion + " (" + getVersionAsString(lVersion, FORMAT) + ")";
    }

    public static String getVersionAsString(final String format) {
        return getVersionAsString(getVersion(), format);
    }

    public static String getVersionAsString(final long lVersion, final String format) {
        return Time.getTimeString(new Date(lVersion), format, gmt);
    }

    public static String getVersionAsDisplayString(final long lVersion) {
        return getVersionAsString(lVersion, DISPLAY_FORMAT);
    }

    /**
     * Logs any version difference with the remote peer.
     *
     * @return false only when the minimum versions differ
     */
    public static boolean checkVersions(final long remoteGuid, final long remoteMinVersion, final long remoteVersion) {
        // The minimum versions are compared only when the versions differ. With local 100/min 50
        // and remote 120/min 60 this logs "WE have an old version" and returns false. With both
        // versions at 100, differing minimums still return true.
        long localVersion = CPVersion.getVersion();
        long localMinimumVersion = CPVersion.getMinimumVersion();
        if (localVersion != remoteVersion) {
            if (localVersion < remoteVersion) {
                log.log(Level.INFO, "WE have an old version, localVersion={0}, remoteVersion={1}, remoteGuid={2}",
                        new Object[] { CPVersion.asString(localVersion), CPVersion.asString(remoteVersion),
                                remoteGuid + "" });
            } else {
                log.log(Level.INFO, "THEY have an old version, localVersion={0}, remoteVersion={1}, remoteGuid={2}",
                        new Object[] { CPVersion.asString(localVersion), CPVersion.asString(remoteVersion),
                                remoteGuid + "" });
            }
            if (localMinimumVersion != remoteMinVersion) {
                // MessageFormat fills the text here because log.log(Level, String) is called
                // without a parameter array.
                String msg = MessageFormat.format(
                        "DIFFERENT MINIMUM VERSIONS!, localMinVersion={0}, remoteMinVersion={1}, remoteGuid={2}",
                        CPVersion.asString(localMinimumVersion), CPVersion.asString(remoteMinVersion), remoteGuid + "");
                log.log(Level.INFO, msg);
                return false;
            }
        } else {
            // The guard skips building the asString text when FINER is off.
            if (log.isLoggable(Level.FINER)) {
                log.finer("Versions Match, version=" + CPVersion.asString(localVersion));
            }
        }
        return true;
    }

    public static void main(final String[] pArgs) throws FileNotFoundException, IOException {
        // Reads the options from the command line. When "output" has a value, a properties file is
        // written for the build. Otherwise "getShortVersion" prints only the date form without a
        // newline, and with neither option the full version is printed.
        Properties props = AppUtil.getCommandLineProperties(pArgs);

        String output = props.getProperty("output");
        if (LangUtils.hasValue(output)) {
            Properties versionProps = new Properties();
            versionProps.setProperty("version", "" + getVersion());
            // Prefixes VERSION_MAJOR to a pattern of two-digit year and month-day, so the number
            // changes with every version timestamp.
            versionProps.setProperty("version.number", getVersionAsString(VERSION_MAJOR + ".yy.MMdd"));
            versionProps.setProperty("version.date", getVersionAsString("yyyyMMdd"));
            versionProps.setProperty("version.installerDate", getVersionAsString("yyyy-MM-dd"));
            OutputStream out = new FileOutputStream(output);
            versionProps.store(out, "LorbeTec version properties used by Ant.");
            out.close();
            System.out.println("Version: " + CPVersion.asString());
        } else if (props.getProperty("getShortVersion") != null) {
            System.out.print(getVersionAsString("yyyy-MM-dd"));
        } else {
            System.out.println("Version: " + CPVersion.asString());
        }
    }
}
