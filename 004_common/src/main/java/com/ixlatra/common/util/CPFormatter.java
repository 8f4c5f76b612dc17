package com.ixlatra.common.util;

import com.ixlatra.common.CPVersion;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

/**
 * Display formatting helpers. The DecimalFormat instances are held per thread because
 * DecimalFormat is not thread-safe.
 */
public class CPFormatter {

    // ========================================
    // Formatters
    private static ThreadLocal<DecimalFormat> NUMBER_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("#,##0");
        }
    };

    private static ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0.0");
        }
    };

    /**
     * Uses two places of precision.
     */
    private static ThreadLocal<DecimalFormat> PERCENT_LONG_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0.00%");
        }
    };

    private static ThreadLocal<DecimalFormat> PERCENT_SHORT_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0%");
        }
    };

    // ========================================
    // Date Formats
    private static ThreadLocal<DateFormat> DATE_TIME_FORMAT_SHORT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        }
    };

    private static ThreadLocal<DateFormat> DATE_FORMAT_SHORT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.SHORT);
        }
    };

    /**
     * Pattern for showing version numbers as month.day.year.
     */
    private static String VERSION_FORMAT = "M.d.yyyy";

    public static String NA = "NA";

    /**
     * Protected Constructor
     */
    protected CPFormatter() {
    }

    /**
     * Label keys passed to Time.getElapsedTimeString; the values are the text that gets displayed.
     */
    public static final Properties DURATION_LABELS_SHORT = new Properties();

    // ========================================
    static {
        DURATION_LABELS_SHORT.put("<1min", "< 1 min");
        DURATION_LABELS_SHORT.put("min", "min");
        DURATION_LABELS_SHORT.put("mins", "mins");
        DURATION_LABELS_SHORT.put("hr", "hr");
        DURATION_LABELS_SHORT.put("hrs", "hrs");
        DURATION_LABELS_SHORT.put("day", "day");
        DURATION_LABELS_SHORT.put("days", "days");
        DURATION_LABELS_SHORT.put("mon", "mon");
        DURATION_LABELS_SHORT.put("mons", "mon");
        DURATION_LABELS_SHORT.put("yr", "yr");
        DURATION_LABELS_SHORT.put("yrs", "yrs");
    }

    /**
     * Gets the given size in KB, MB, etc.
     * 
     * @param size The size in bytes.
     * @return The display text for the size.
     */
    public static String getFileSizeString(double size) {
        // Any fractional part of a byte is dropped by the cast to long.
        return Formatter.getFileSizeString((long) size);
    }

    /**
     * The input is in bytes and is multiplied by 8 first, with 1024-based units. For example,
     * 1,048,576 bytes becomes 8,388,608 bits and is shown as "8.0 Mb". Negative input returns NA.
     */
    public static String getFileSizeStringAsBits(double size) {
        size = size * 8;
        final double sizeIn = size;
        final double TB = 1024.0 * 1024.0 * 1024.0 * 1024.0;
        final double GB = 1024.0 * 1024.0 * 1024.0;
        final double MB = 1024.0 * 1024.0;
        final double KB = 1024.0;

        if (sizeIn < 0) {
            return NA;
        }
        // Each branch compares against the unscaled sizeIn, so the checks must stay in order from
        // largest unit to smallest.
        if (sizeIn >= TB) {
            size = sizeIn / TB;
            return DECIMAL_FORMAT.get().format(size) + " Tb";
        }
        if (sizeIn >= GB) {
            size = sizeIn / GB;
            return DECIMAL_FORMAT.get().format(size) + " Gb";
        }
        if (sizeIn >= MB) {
            size = sizeIn / MB;
            return DECIMAL_FORMAT.get().format(size) + " Mb";
        }
        if (sizeIn >= KB) {
            size = sizeIn / KB;
            return DECIMAL_FORMAT.get().format(size) + " kb";
        }
        // Below 1 kb the value is truncated to an int. For example, 100 bytes is shown as "800 b".
        return getNumberString((int) size) + " b";
    }

    /**
     * Wrapper for elapsed time method to use our standard properties for labels.
     */
    public static String getDurationString(long durationInMillis, boolean includeSeconds) {
        return Time.getElapsedTimeString(durationInMillis, includeSeconds, DURATION_LABELS_SHORT);
    }

    /**
     * Valid input is a ratio from 0 to 1; anything outside returns NA. Above 0.1 it shows a whole
     * percent (0.25 gives "25%"). At 0.1 or below it keeps two places, so 0.0512 gives "5.12%" and
     * 0.1 gives "10.00%".
     */
    public static String getPercent(double d) {
        if (d > 1.0 || d < 0) {
            return NA;
        }
        if (d > 0.1) {
            return PERCENT_SHORT_FORMAT.get().format(d);
        }
        return PERCENT_LONG_FORMAT.get().format(d);
    }

    /**
     * A null Integer gives an empty string, not NA.
     */
    public static String getNumberString(Integer number) {
        String result = "";
        if (number != null) {
            result = getNumberString(number.intValue());
        }
        return result;
    }

    /**
     * Formats an integer for readability, i.e. &lt;number&gt;,&lt;number&gt;,...
     * 
     * @param number The number.
     * @return The formatted number string.
     */
    public static String getNumberString(int number) {
        return NUMBER_FORMAT.get().format(number);
    }

    /**
     * Formats a long for readability, i.e. &lt;number&gt;,&lt;number&gt;,...
     * 
     * @param number The number.
     * @return The formatted number string.
     */
    public static String getNumberString(long number) {
        return NUMBER_FORMAT.get().format(number);
    }

    /**
     * Formats a positive double for readability, i.e.
     * &lt;number&gt;,&lt;number&gt;,...
     * Returns NA if number is less than zero.
     * 
     * @param number The number.
     * @return The formatted number string.
     */
    public static String negativeSafe(double number) {
        if (number < 0) {
            return NA;
        }
        return NUMBER_FORMAT.get().format(number);
    }

    /**
     * Formats a positive double for readability, i.e.
     * &lt;number&gt;,&lt;number&gt;,...
     * Returns NA if number is less than zero.
     * Returns original String if can't parse as a number.
     * 
     * @param number The number.
     * @return The formatted number string.
     */
    public static String negativeSafe(String number) {
        try {
            // Percent signs are removed before parsing, and the result has none. For example,
            // "1234.6%" gives "1,235". Text that cannot be parsed is returned unchanged.
            double number2 = Double.parseDouble(number.replaceAll("%", ""));
            return negativeSafe(number2);
        } catch (NumberFormatException nfe) {
            return number;
        }
    }

    public static String getLongDateString(long time) {
        return formatDateTime(new Date(time));
    }

    public static String formatDateTime(Date date) {
        return DATE_TIME_FORMAT_SHORT.get().format(date);
    }

    public static String formatDate(Date date) {
        return DATE_FORMAT_SHORT.get().format(date);
    }

    public static Date parseDate(String dateString) {
        try {
            // Uses the default locale's short date pattern. Returns null when the text cannot be
            // parsed.
            return DATE_FORMAT_SHORT.get().parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getVersion() {
        return formatVersionNumber(CPVersion.getVersion());
    }

    public static String formatVersionNumber(long version) {
        return CPVersion.getVersionAsString(version, VERSION_FORMAT);
    }

    /**
     * Returns a display version of a path. Examples:
     * 
     * <pre>
     * a volume root &rArr; its volume name, or System Disk if it has none
     * /Users/Someone/Documents &rArr; Users > Someone > Documents
     * </pre>
     * 
     * @param path The file.
     * @return The display text.
     */
    public static String getPath(String path) {
        // The steps below split on '/', so separators are normalized before any other check.
        path = FileUtility.fixSeparators(path);

        final Os os = SystemProperties.getOs();

        // A volume root shows its volume name. It falls back to "System Disk" when the name is
        // blank or cannot be read.
        if (FileUtility.isVolume(new File(path), os)) {
            try {
                final String volumeName = FileUtility.getVolumeName(path);
                if (!LangUtils.hasValue(volumeName)) {
                    return "System Disk";
                }
                return volumeName;
            } catch (IOException e) {
                return "System Disk";
            }
        } else {
            // Only a colon in position 1 counts as a drive letter. For example, "C:/Users/x"
            // becomes "C > Users > x".
            if (SystemProperties.isOs(Os.Windows) && path.indexOf(':') == 1) {
                // Remove the colon after the drive letter
                path = path.replaceFirst("[:]", "");
            }
            // For example, "/Users/Someone/Documents/" loses its leading and trailing slashes and
            // becomes "Users > Someone > Documents".
            if (!SystemProperties.isOs(Os.Windows) && path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return path.replaceAll("/", " > ");
        }
    }

    /**
     * Get path from a File.
     * 
     * @param fileLocal The file.
     * @return The display text.
     */
    public static String getPath(File fileLocal) {
        final String safePath = FileUtility.getSafePath(fileLocal);
        return getPath(safePath);
    }

    /**
     * Strips hyphens from a key and, if it is a valid registration key, splits it into 4's with hyphens.
     */
    public static String formatKey(String key) {
        // Null or empty keys become "". Keys that are not 16 characters once hyphens are removed
        // are returned exactly as given, neither regrouped nor uppercased.
        if (!LangUtils.hasValue(key)) {
            return "";
        }
        String formatted = key.replaceAll("[-]", "");
        if (!CPValidation.isValidRegistrationKey(formatted)) {
            return key;
        }
        // For example, "abcd-efgh-ijkl-mnop" becomes "ABCD-EFGH-IJKL-MNOP".
        formatted = MessageFormat.format("{0}-{1}-{2}-{3}", new Object[] {
                formatted.substring(0, 4),
                formatted.substring(4, 8),
                formatted.substring(8, 12),
                formatted.substring(12)
        });
        return formatted.toUpperCase();
    }

    /**
     * Convert 'minutes' to integral days.
     * 
     * @param minutes The minutes to convert.
     * @param minimumDays The lowest number of days to return.
     * @return The number of days, no less than minimumDays.
     */
    public static int toDaysFromMinutes(int minutes, int minimumDays) {
        // Widens to long so minutes × 60000 cannot overflow int. The result is truncated: 1440
        // minutes gives 1 day, and 2000 minutes also gives 1.
        int days = (int) (minutes * Time.MINUTE / Time.DAY);
        if (days < minimumDays) {
            days = minimumDays;
        }
        return days;
    }

    public static int toMinutesFromDays(int days) {
        // For example, 7 days gives 10,080 minutes.
        return (int) (days * Time.DAY / Time.MINUTE);
    }

    public static int toMinutesFromMs(long millis, int minimumMinutes) {
        // Truncated to whole minutes before the minimum is applied, so 119,999 ms counts as 1
        // minute.
        int minutes = (int) (millis / Time.MINUTE);
        if (minutes < minimumMinutes) {
            minutes = minimumMinutes;
        }
        return minutes;
    }

    public static int toDaysFromMs(long millis, int minimumDays) {
        // Truncated to whole days, so 1.9 days of milliseconds counts as 1 day before the minimum
        // is applied.
        int days = (int) (millis / Time.DAY);
        if (days < minimumDays) {
            days = minimumDays;
        }
        return days;
    }

    public static long toMsFromDays(int days) {
        return days * Time.DAY;
    }

    public static long toMsFromMinutes(int minutes) {
        return minutes * Time.MINUTE;
    }

    /**
     * Converts kilobytes per second to kilobits per second, rounded. For example, 12.5 KB/s gives
     * 100.
     */
    public static int toKbps(float kBps) {
        return Math.round(kBps * 8);
    }

    /**
     * Inverse of toKbps, with no rounding, so 100 gives 12.5.
     */
    public static float toKBps(float kbps) {
        return kbps / 8;
    }
}
