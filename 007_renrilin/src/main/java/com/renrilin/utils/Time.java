package com.renrilin.utils;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Offers various utility functions for manipulating Java Date objects.
 * <p>
 * Formatting and parsing share a small pool of SimpleDateFormat objects, guarded by a lock on the pool.
 */
public class Time {

    private static final Logger log = Logger.getLogger(Time.class.getName());

    // Here are some frequently used time formats
    public static final String FORMAT_ISO_8601_DATE = "yyyy-MM-dd";
    public static final String FORMAT_ISO_8601_DATETIME = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_ISO_8601_LONG = "yyyy-MM-dd HH:mm:ss:SSS";
    public static final String FORMAT_ISO_8601_ONE_FIELD = "yyyy-MM-dd'T'HH:mm:ss:SSS";
    /**
     * 'Z' appends an RFC 822 offset such as -0800.
     */
    public static final String FORMAT_ISO_8601_ONE_FIELD_W_TZ = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";

    /**
     * All durations here are in milliseconds.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;
    public static final long YEAR = 365 * DAY; // not leap year aware

    // how many formatters do we keep between uses?
    private final Stack sdfPool = new Stack();
    private int maxPoolSize = 10;
    /**
     * Created during class initialization, before defaultTz below is assigned. The constructor and
     * init must not read defaultTz.
     */
    private static final Time self = new Time();
    // default timezone of local machine
    private static final TimeZone defaultTz = TimeZone.getDefault();
    
    /**
     * Private constructor prevents non-static instantiation.
     */
    private Time(){
        init();
    }
    
    /**
     * Rebuilds the shared pool. Formatters already handed out are pushed back later only while the
     * pool is below maxPoolSize.
     */
    public static void setMaxPoolSize(int size){
        if(size < 1)
            throw new RuntimeException("Time SDF pool must be at least 1!");
        self.setPoolSize(size);
    }

    /**
     * Discards every pooled formatter and refills the pool with maxPoolSize new ones.
     */
    private void setPoolSize(int size){
        // clear out the stack and initialize it again
        synchronized(sdfPool){
            sdfPool.clear();
            maxPoolSize = size;
            // init locks sdfPool again. Java monitors are reentrant, so the nested lock does not
            // block.
            init();
        }
    }
    private void init(){
        synchronized(sdfPool){
            for(int i = 0; i < maxPoolSize; i++){
                sdfPool.push(new SimpleDateFormat());
            }
        }
    }

    /**
     * This is handy in that it allows you to calculate the number of ticks to sleep such that it would be the next
     * "increment". Increment has to be literally specified in terms of ticks elapsed. The default time zone is used.
     * Meaning that if you ask for a 1-hour delay at 2:40, you would get 20 minutes.
     */
    public static long calculateDelay(long frequency) { return calculateDelay(frequency, Calendar.getInstance().getTime()); }

    /**
     * This is handy if you want to know the number of ticks to sleep between the given time and some future target time
     * such that the target future time is a round number in terms of ticks elapsed since that day at 00:00:00:000 using a
     * 24-hour clock format. The default time zone is used in calculating the delay. Meaning that if you ask for a 1-hour
     * delay for a time of 2:40, you would get 20 minutes.
     */
    public static long calculateDelay(long frequency, Date d) {
        // see how much has elapsed today
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        // Built from wall-clock fields in the default time zone. The largest value, 86,399,999,
        // fits in int arithmetic before widening to long.
        long ticksToday =
            (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000)
                + (c.get(Calendar.MINUTE) * 60 * 1000)
                + (c.get(Calendar.SECOND) * 1000)
                + c.get(Calendar.MILLISECOND);
        // find the remainder
        long ticksToSleep = frequency - (ticksToday % frequency);

        return ticksToSleep;
    }

    public static String getCurrentTimeString(String format){
        return getTimeString(getNow(), format);
    }

    public static String getTimeString(Date date, String format) {
        return getTimeString(date, format, defaultTz);
    }

    public static String getTimeString(Date date, String format, TimeZone timeZone){
        String timeString = null;
        SimpleDateFormat sdf = getSdfInstance();
        if(timeZone == null){
            timeZone = defaultTz;
        }
        // A pooled formatter keeps whatever zone was set last. The zone is therefore set before
        // formatting and put back to defaultTz before the formatter returns to the pool.
        sdf.setTimeZone(timeZone);
        sdf.applyPattern(format);
        timeString = sdf.format(date).toString();
        sdf.setTimeZone(defaultTz);
        // If applyPattern or format throws, this line is skipped and the formatter is not pooled
        // again. getSdfInstance creates fresh ones once the pool is empty.
        returnSdf(sdf);
        return timeString;
    }

    public static String getTimeString(long timestamp){
        // Zero and negative timestamps are not formatted; they come back as the plain number, e.g.
        // -5 gives "-5".
        return (timestamp > 0L) ? getTimeString(new Date(timestamp)) : (timestamp + "");
    }

    public static String getTimeString(Date date) {
        return getTimeString(date, FORMAT_ISO_8601_ONE_FIELD);
    }

    public static Date parseDateFromString(String dateAsString) throws ParseException {
        return parseDateFromString(FORMAT_ISO_8601_ONE_FIELD, dateAsString);
    }

    public static Date parseDateFromString(String format, String dateAsString) throws ParseException {
        Date date = null;
        SimpleDateFormat sdf = getSdfInstance();
        sdf.applyPattern(format);
        // Parsing runs in defaultTz because every pooled formatter comes back with that zone.
        // DateFormat.parse(String) may stop before the end of the text. A ParseException leaves
        // the formatter out of the pool.
        date = sdf.parse(dateAsString);
        returnSdf(sdf);
        return date;
    }

    public static Date getYesterday(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(getToday());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    public static Date getTomorrow(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(getToday());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date getFutureDate(String timeOfDay, Date otherDate) throws ParseException {
        // we want today at this time of day
        // so get the time of day as a string, formatted against today's date
        Date futureDate = getTodayAtTimeOfDay(timeOfDay);
        // A null otherDate throws NullPointerException. An otherDate at or before today's
        // timeOfDay returns today's timeOfDay unchanged.
        if(otherDate.after(futureDate)){
            // getLengthInDays counts both end days. An otherDate later on the same day gives 1, so
            // the result moves to tomorrow at timeOfDay. An otherDate two calendar days later
            // moves it three days ahead.
            futureDate.setTime(futureDate.getTime() + (Time.DAY * Time.getLengthInDays(futureDate.getTime(), otherDate.getTime())));
        }
        return futureDate;
    }
    
    public static Date getTodayAtTimeOfDay(String timeOfDay) throws ParseException {
        // timeOfDay is copied into the format pattern, so it must hold only digits and separators
        // in H:mm form; any letter would be read as a pattern letter. For "14:30" the pattern
        // prints today's date followed by a literal 14:30, which is then parsed back to the
        // minute.
        return parseDateFromString(FORMAT_ISO_8601_DATETIME, getCurrentTimeString(FORMAT_ISO_8601_DATE + " " + timeOfDay.trim()));
    }

    public static Date getDateAtTimeOfDay(String timeOfDay, Date date) throws ParseException {
        // Same rule as getTodayAtTimeOfDay: timeOfDay becomes part of the pattern, so it must be
        // letter-free H:mm text. It is applied to the day of the given date.
        return parseDateFromString(FORMAT_ISO_8601_DATETIME, getTimeString(date, FORMAT_ISO_8601_DATE + " " + timeOfDay.trim()));
    }

    public static Date getNow(){
        return new Date(getNowInMillis());
    }

    /**
     * Returns "now" for the system. If we're NOT running in Prd, then this returns System.currentTimeMillis(), unless
     * the user has set a "now" value using "c42.system.now". This is to allow us to change the date/time that the
     * system uses when doing date/time-sensitive operations (such as calculations backup report date).
     *
     * @return The DateTime we're using as "now" or System.currentTimeMillis().
     */
    public static long getNowInMillis(){
        long now = System.currentTimeMillis();
        if(!SystemProperties.isPrdEnv()){
            String nowValue = System.getProperty("c42.system.now");
            // A value equal to the property's own name is the marker written by setNow(null) and
            // means the real clock. Any other value must match the pattern used by setNow.
            if(LangUtils.hasValue(nowValue) && !"c42.system.now".equals(nowValue)){
                try{
                    now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").parse(nowValue).getTime();
                }catch(ParseException e){
                    // An unparsable value falls back to the real clock and logs this warning on
                    // every call.
                    log
                        .warning("Invalid date/time format for NOW; format=yyyy-MM-dd HH:mm:ss:SSS, now="
                            + nowValue);
                }
            }
        }

        return now;
    }


    /**
     * Sets the "NOW" to be this value. Any code that changes this value MUST run in a safe environment.
     */
    public static void setNow(Date now) {
        // In the production environment this does nothing, and getNowInMillis ignores the property
        // there as well.
        if (!SystemProperties.isPrdEnv()) {
            if (now != null) {
                // Must use the same pattern that getNowInMillis parses, or the stored value is
                // rejected there.
                System.setProperty("c42.system.now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(now));
                log.info("CURRENT TIME changed to " + now.toString());
            } else {
                // System.setProperty rejects a null value, so the property name itself is stored
                // as the marker that getNowInMillis treats as unset.
                System.setProperty("c42.system.now", "c42.system.now");
                log.info("CURRENT TIME changed to NOW");
            }
        }
    }

    /**
     * Resets the "NOW" back to the system's current time.
     */
    public static void resetNow() {
      setNow(null);
    }

    /**
     * Returns the current date. The time part of the Date value will be midnight.
     */
    public static Date getToday() {
        return getDatePart(getNow());
    }
    
    public static int getCurrentYear() {
        return getYear(getToday());
    }

    /**
     * Returns the date one millisecond before midnight at the start of today in the default time zone.
     */
    public static Date getTodayExclusive() {
        return getDatePart(getNow(), true, false);
    }

    /**
     * Given a start date, subtracts a day from it. For example,
     * if start date is 2008-06-20, the result is 2008-06-19.
     */
    public static Timestamp getInclusiveStartDate(Timestamp startDate) {
        Calendar tmpCal = Calendar.getInstance();
        // Calendar day steps keep the wall-clock time across daylight saving changes. Rebuilding
        // from milliseconds keeps only millisecond precision.
        tmpCal.setTime(startDate);
        tmpCal.add(Calendar.DAY_OF_MONTH, -1);
        return new Timestamp(tmpCal.getTime().getTime());
    }

    /**
     * Given an end date, adds a day to it. For example, if
     * end date is 2008-06-20 00:00:00, the result is 2008-06-21 00:00:00.
     */
      public static Timestamp getInclusiveEndDate(Timestamp endDate) {
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(endDate);
        tmpCal.add(Calendar.DAY_OF_MONTH, 1);
        return new Timestamp(tmpCal.getTime().getTime());
    }

    /**
     * Returns a Date object set to midnight of the day included in the passed in date object.
     */
    public static Date getDatePart(Date date) {
        return getDatePart(date, true, true);
    }

    /**
     * Returns a Date object set to midnight (00:00:00:000) of the day included in the passed in date object, or one
     * millisecond earlier if not inclusive.
     */
    public static Date getStartOfDayDatePart(Date date, boolean inclusive) {
        return getDatePart(date, true, inclusive);
    }

    /**
     * Returns a Date object set to 23:59:59.999 of the day included in the passed in date object, or to the following
     * midnight if not inclusive.
     */
    public static Date getEndOfDayDatePart(Date date, boolean inclusive) {
        return getDatePart(date, false, inclusive);
    }

    /**
     * Takes a start and an end time and returns the length in days.
     */
    public static int getLengthInDays(long start, long end) {
        // Counts calendar days inclusively in the default time zone. The same day gives 1, and
        // day-of-year 10 to 12 gives 3.
        GregorianCalendar gCal = new GregorianCalendar();

        gCal.setTimeInMillis(end);
        int endDay = gCal.get(Calendar.DAY_OF_YEAR);
        gCal.setTimeInMillis(start);
        int startDay = gCal.get(Calendar.DAY_OF_YEAR);

        // A lower end day-of-year is taken to fall in the following year, so start's year length
        // is added. December 31 (day 365) of a common year to January 1 gives 1 + 365 - 365 + 1 =
        // 2.
        if (endDay < startDay) {
            endDay += 365;
            // gCal now holds start, so the leap-year test uses start's year.
            endDay += gCal.isLeapYear(gCal.get(Calendar.YEAR)) ? 1 : 0;
        }

        int length = endDay - startDay + 1;

        return length;
    }

    // --- used to build calendars
    /**
     * Returns the Sunday of the week for the passed in date.
     */
    public static Date getFirstOfTheWeek(Date date) {
        return getFirstOfTheWeek(date, false);
    }

    /**
     * Returns the Sunday of the week for the passed in date.
     *
     * @param currentDisplayDate is the date we use to figure out what time or day we run
     * @param eliminateThePast is true if we want to use the current time instead of an earlier date
     */
    public static Date getFirstOfTheWeek(Date currentDisplayDate, boolean eliminateThePast) {
        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);
        // Calendar.SUNDAY is 1, so this steps back to Sunday of the same week and keeps the time
        // of day. A Wednesday (4) moves back 3 days.
        int offset = 1 - displayCalendar.get(Calendar.DAY_OF_WEEK);
        displayCalendar.add(Calendar.DAY_OF_WEEK, offset);

        Calendar currentCal = Calendar.getInstance();
        // When requested, a Sunday already in the past is replaced by the current instant, time of
        // day included.
        if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
            displayCalendar.setTime(currentCal.getTime());
        }

        return displayCalendar.getTime();
    }

    /**
     * Returns the first day of the month for the passed in date.
     */
    public static Date getFirstOfTheMonth(Date date) {
        return getFirstOfTheMonth(date, false);
    }

    /**
     * Returns the first day of the month for the passed in date.
     */
    public static Date getFirstOfTheMonth(Date currentDisplayDate, boolean eliminateThePast) {
        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);
        // Steps back to day 1 and keeps the time of day. The same past-date replacement follows.
        int offset = 1 - displayCalendar.get(Calendar.DAY_OF_MONTH);
        displayCalendar.add(Calendar.DAY_OF_MONTH, offset);

        Calendar currentCal = Calendar.getInstance();
        if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
            displayCalendar.setTime(currentCal.getTime());
        }

        return displayCalendar.getTime();
    }

    public static Date getFirstOfTheYear(Date date) {
        return getFirstOfTheYear(date, false);
    }

    public static Date getFirstOfTheYear(Date currentDisplayDate, boolean eliminateThePast) {
        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);
        // DAY_OF_YEAR 1 is January 1; the time of day is kept.
        int offset = 1 - displayCalendar.get(Calendar.DAY_OF_YEAR);
        displayCalendar.add(Calendar.DAY_OF_YEAR, offset);

        Calendar currentCal = Calendar.getInstance();
        if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
            displayCalendar.setTime(currentCal.getTime());
        }

        return displayCalendar.getTime();
    }

    public static Date getLastOfTheMonth(Date currentDisplayDate) {
        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);

        int dayOfMonth = displayCalendar.get(Calendar.DAY_OF_MONTH);
        // getActualMaximum gives 28 to 31 for this month and year. In a leap February it is 29, so
        // February 10 moves forward 19 days.
        int daysInMonth = displayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int offset = daysInMonth - dayOfMonth;

        displayCalendar.add(Calendar.DAY_OF_MONTH, offset);

        return displayCalendar.getTime();
    }

    private static Date getDatePart(Date date, boolean startOfDay, boolean inclusive) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Rebuilds the date from year, month and day only, which gives local midnight in the
        // default zone.
        Calendar dateOnly = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Start inclusive is midnight, and start exclusive is 23:59:59.999 of the previous day.
        // End inclusive is 23:59:59.999 of the same day, and end exclusive is the next midnight.
        // Days are stepped with DAY_OF_MONTH rather than 24 hours, so daylight saving days still
        // end at local midnight.
        if (startOfDay) {
            if (!inclusive) {
                dateOnly.add(Calendar.MILLISECOND, -1);
            }
        } else {
            if (inclusive) {
                dateOnly.add(Calendar.DAY_OF_MONTH, 1);
                dateOnly.add(Calendar.MILLISECOND, -1);
            } else {
                dateOnly.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // A Timestamp input yields a Timestamp, so callers keep the type they passed in.
        return date instanceof Timestamp ? new Timestamp(dateOnly.getTimeInMillis()) : new Date(dateOnly.getTimeInMillis());
    }

    /**
     * Checks if two dates are on the same day.
     * @return true if they are; false otherwise
     */
    public static boolean isSameDay(Date d1, Date d2) {
        return Time.getDatePart(d1).equals(Time.getDatePart(d2));
    }

    /**
     * Checks if the passed in date is the last day of the month.
     * @return true if it is; false otherwise
     */
    public static boolean isLastDayOfMonth(Date d1){
        Calendar cal = Calendar.getInstance();
        cal.setTime(d1);

        return (cal.getActualMaximum(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the date for the specified DayOfWeek (e.g. Sunday - Saturday).
     * Example getDayOfWeekDate(now, Calendar.THURSDAY) returns Thursday of the week in which the 'now' day falls,
     * conceivably either before or after the 'now'
     * day
     */
    public static Date getDayOfWeekDate(Date date, int dayOfWeekValue) {
        return getDayOfWeekDate(date, dayOfWeekValue, false);
    }

    /**
     * Gets the date for the specified dayOfWeekValue that occurs on or before the passed date
     * Example getPreviousDayOfWeekDate(now, Calendar.SUNDAY) returns Sunday of the week in which the 'now' day falls,
     * either before or on the 'now' day
     */
    public static Date getPreviousDayOfWeekDate(Date date, int dayOfWeekValue) {
        return getDayOfWeekDate(date, dayOfWeekValue, true);
    }

    /**
     * Logic used by getDayOfWeekDate and getPreviousDayOfWeekDate
     */
    private static Date getDayOfWeekDate(Date date, int dayOfWeekValue, boolean previous) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // diff is the target minus the current weekday. From Wednesday (4), Monday (2) gives -2
        // and Friday (6) gives +2. In previous mode a positive diff is moved back a week, so
        // Friday becomes 5 days earlier.
        int diff = -(dayOfWeek - dayOfWeekValue);
        cal.add(Calendar.DAY_OF_MONTH, previous && diff > 0 ? diff - 7 : diff);
        return cal.getTime();
    }

    /**
     * Convenience method to add the given number of months to the passed in date. Same restrictions as add(Date, int, int).
     */
    public static Date addMonth(Date date, int amount) {
        return add(date, Calendar.MONTH, amount);
    }

    public static Date add(Date date, int field, int amount) {
        if (date == null)
            return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // A month step past a short month clamps to its last day, so January 31 plus one month
        // lands at the end of February.
        cal.add(field, amount);
        return cal.getTime();
    }

    public static Date set(Date date, int field, int amount) {
        if (date == null)
            return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The default calendar is lenient, so out-of-range values roll over. Setting DAY_OF_MONTH
        // to 31 in April gives May 1.
        cal.set(field, amount);
        return cal.getTime();
    }

    public static int getYear(Date date) {
        return getCalendarField(date, Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        // Zero-based: January is 0.
        return getCalendarField(date, Calendar.MONTH);
    }

    public static int getDayOfMonth(Date date) {
        return getCalendarField(date, Calendar.DAY_OF_MONTH);
    }

    public static int getDayOfWeek(Date date) {
        return getCalendarField(date, Calendar.DAY_OF_WEEK);
    }
    public static int getHour(Date date) {
        // 12-hour field, 0 to 11; pair it with getAmPm.
        return getCalendarField(date, Calendar.HOUR);
    }

    public static int getHourOfDay(Date date) {
        return getCalendarField(date, Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        return getCalendarField(date, Calendar.MINUTE);
    }

    public static int getAmPm(Date date) {
        return getCalendarField(date, Calendar.AM_PM);
    }

    public static int getCalendarField(Date date, int field) {
        // A null date gives -1 rather than an exception.
        if (date == null)
            return -1;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    public static String getDateRangeString(Date startDate, Date endDate, String dateFormat, String timeOnlyFormat) {
        if (startDate == null) return null;

        String dateString = Time.getTimeString(startDate, dateFormat);
        if (endDate != null) {

            // When both dates fall on the same calendar day, the end is printed with the time-only
            // format.
            if (Time.getDatePart(startDate).equals(Time.getDatePart(endDate))) {
                dateString += " - " + Time.getTimeString(endDate, timeOnlyFormat);
            } else {
                dateString += " - " + Time.getTimeString(endDate, dateFormat);
            }
        }

        return dateString;


    }

    /**
     * Returns a string that represents the amount of time elapsed between the specified time and now.
     * @param date the Date to compare against now
     * @return a string message representing the elapsed time
     */
    public static String getElapsedTimeString(Date date) {
        if (date == null)
            return null;
        // A future date gives a negative value, which reports as less than a minute.
        // getNowInMillis is used, so a c42.system.now setting applies.
        long elapsedTimeInMillis = Time.getNowInMillis() - date.getTime();
        return Time.getElapsedTimeString(elapsedTimeInMillis);
    }

    /**
     * Returns a string that represents the amount of time included in the input millis.
     * @param millis the elapsed time in milliseconds
     */
    public static String getElapsedTimeString(long millis){
        return getElapsedTimeString(millis, false);
    }

    /**
     * Returns a string that represents the amount of time included in the input millis.
     * @param millis the millis
     * @param round true if the minute, hour or day value should be rounded to the nearest whole unit
     * @return the String
     */
    public static String getElapsedTimeString(long millis, boolean round) {
        return getElapsedTimeString(millis, round, new Properties());
    }

    /**
     * Keys for the labels Properties. The English words in getElapsedTimeString are only fallbacks
     * for missing keys.
     */
    public interface DurationLabelProperty {
        public static final String LESS_THAN_ONE_MINUTE = "<1min";
        public static final String MINUTE = "min";
        public static final String HOUR = "hr";
        public static final String DAY = "day";
        public static final String MONTH = "mon";
        public static final String YEAR = "yr";
        public static final String MINUTES = "mins";
        public static final String HOURS = "hrs";
        public static final String DAYS = "days";
        public static final String MONTHS = "mons";
        public static final String YEARS = "yrs";
    }

    /**
     * Returns a string that represents the amount of time included in the input millis.
     * @param millis the millis
     * @param round true if the minute, hour or day value should be rounded to the nearest whole unit
     * @param labels the Properties containing localized String values
     * @return the String
     */
    public static String getElapsedTimeString(long millis, boolean round, Properties labels) {
        DecimalFormat df = new DecimalFormat("###,##0.#");

        String unit;
        // Ranges step up through minutes below 60, hours below 24, days below 90, 30-day months
        // below 360 days, then 365-day years.
        if (getElapsedTimeValue(millis, MINUTE, round) < 1) {
            return labels.getProperty(DurationLabelProperty.LESS_THAN_ONE_MINUTE, "less than a minute");
        }

        String number;
        // With rounding, 59.6 minutes rounds to 60 and falls through to hours. There 0.99 is not
        // rounded, formats as "1" and gives "1 hour".
        if (getElapsedTimeValue(millis, MINUTE, round) < 60) {
            double measurement = getElapsedTimeValue(millis, MINUTE, round);
            number = NumberFormat.getIntegerInstance().format(measurement);
            // Singular is chosen from the formatted text, so any value that formats as "1", such
            // as 1.04, takes the singular label.
            if (number.equals("1")) {
               unit = labels.getProperty(DurationLabelProperty.MINUTE, "minute");
            } else {
               unit = labels.getProperty(DurationLabelProperty.MINUTES, "minutes");
            }
        } else if (getElapsedTimeValue(millis, HOUR, round) < 24) {
            double measurement = getElapsedTimeValue(millis, HOUR, round);
            number = df.format(measurement);
            if (number.equals("1")) {
              unit = labels.getProperty(DurationLabelProperty.HOUR, "hour");
            } else {
              unit = labels.getProperty(DurationLabelProperty.HOURS, "hours");
            }
        } else if (getElapsedTimeValue(millis, DAY, round) < 90) {
            double measurement = getElapsedTimeValue(millis, DAY, round);
            number = df.format(measurement);
            if (number.equals("1")) {
               unit = labels.getProperty(DurationLabelProperty.DAY, "day");
            } else {
              unit = labels.getProperty(DurationLabelProperty.DAYS, "days");
            }
        } else if (getElapsedTimeValue(millis, DAY, round) < 360) {
            // 200 days is 6.67 thirty-day months and prints as "6.7 months".
            double measurement = getElapsedTimeValue(millis, 30 * DAY, false); // always compute months without rounding -
                                                                               // compute to parts of a month
            number = df.format(measurement);
            if (number.equals("1")) {
                unit = labels.getProperty(DurationLabelProperty.MONTH, "month");
            } else {
                unit = labels.getProperty(DurationLabelProperty.MONTHS, "months");
            }
        } else {
            // 395 days is 1.08 years and prints as "1.1 years".
            double measurement = getElapsedTimeValue(millis, YEAR, false); // always compute years without rounding -
                                                                            // compute to parts of a year
            number = df.format(measurement);
            if (number.equals("1")) {
                unit = labels.getProperty(DurationLabelProperty.YEAR, "year");
            } else {
               unit = labels.getProperty(DurationLabelProperty.YEARS, "years");
            }
        }

        return number + " " + unit;
    }

    /**
     * Converts millis into the unit given by factor, rounding to a whole number when requested and at least one unit.
     */
    private static double getElapsedTimeValue(long millis, long factor, boolean round) {
        double measurement = (millis / (double) factor);
        // Values below one unit stay fractional even when round is true, so 0.4 minutes still
        // reads as under a minute.
        if (round && measurement >= 1) {
            measurement = (double) Math.round(measurement);
        }
        return measurement;
    }

    /**
     * Returns a short string that represents the given amount of time in whole seconds, minutes and seconds, or hours
     * and minutes. As such, this string is intended for logger statements and not human readability.
     * @param millis the millis
     * @return the String
     */
    public static String getLoggingElapsedTimeShortString(long millis) {
    	// Anything under a second, including zero and negative values, reports as "1sec".
    	if(millis < Time.SECOND) return "1sec";
    	if(millis < Time.MINUTE) return (millis / Time.SECOND) + "sec";

    	long seconds = millis / Time.SECOND;
    	// Values are truncated, not rounded: 125,000 ms gives "2min 5sec".
    	if(seconds < 60 * 60) return (seconds / 60) + "min " + (seconds % 60) + "sec";
    	long totalMin = millis / Time.MINUTE;
    	// From one hour up, seconds are dropped: 3,723,000 ms gives "1hr 2min".
    	return (totalMin / 60) + "hr " + (totalMin % 60) + "min";
    }

    /**
     * Creates a new Date whose representing time is just to the
     * specified major-field. Minor fields are set to their zero equivalent.
     * For example, truncating on Calendar.DATE will return a date reflecting
     * the previous midnight of the input Date. Truncating on Calendar.YEAR
     * returns midnight of January 1st of the input Date's year.
     * <p>Only YEAR, MONTH, DATE, HOUR_OF_DAY, MINUTE and SECOND are supported; any other
     * field throws an IllegalArgumentException.
     *
     * @param date The date to truncate
     * @param field The value from java.util.Calendar to truncate to.
     * @return a newly constructed Date object representing the start of the
     * period of the given field.
     */
    public static Date truncateTo(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        boolean validField = false;


        // This is intentionally written as a bunch of fall-through case statements so that
        // zero-ing the fields just stairsteps down (falls via) to the next-lowest-precision field.
        switch(field){
            // Cases run from coarsest to finest. A new field must sit at its precision so the
            // fall-through still clears every finer field.
            case Calendar.YEAR       : cal.set(Calendar.MONTH, 0);
            case Calendar.MONTH      : cal.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar.DATE and DAY_OF_MONTH are the same constant, so either one truncates to
            // midnight. Calendar.HOUR has no case and is rejected.
            case Calendar.DATE       : cal.set(Calendar.HOUR_OF_DAY, 0);
            case Calendar.HOUR_OF_DAY: cal.set(Calendar.MINUTE, 0);
            case Calendar.MINUTE     : cal.set(Calendar.SECOND, 0);
            case Calendar.SECOND     : cal.set(Calendar.MILLISECOND, 0);
                                       validField = true;
                                       break;
            default: break;
        }

        if(!validField){
            throw new IllegalArgumentException("Time.truncateTo did not understand field argument: " + field);
        }

        return cal.getTime();
    }

    /**
     * SimpleDateFormat is not safe for concurrent use, so each instance belongs to one caller from
     * pop until returnSdf. An empty pool yields a new formatter rather than waiting.
     */
    private static SimpleDateFormat getSdfInstance(){
        synchronized(self.sdfPool){
            if(self.sdfPool.isEmpty()){
                return new SimpleDateFormat();
            }
            return (SimpleDateFormat)self.sdfPool.pop();
        }
    }

    private static void returnSdf(SimpleDateFormat sdf){
        synchronized(self.sdfPool){
            // Once the pool holds maxPoolSize formatters, extras are dropped.
            if(self.sdfPool.size() < self.maxPoolSize){
                self.sdfPool.push(sdf);
            }
        }
    }

    public static void main(String[] args) throws Throwable {
        System.out.println("Truncate YEAR        : " + truncateTo(getNow(), Calendar.YEAR));
        System.out.println("Truncate MONTH       : " + truncateTo(getNow(), Calendar.MONTH));
        System.out.println("Truncate DATE        : " + truncateTo(getNow(), Calendar.DATE));
        System.out.println("Truncate HOUR_OF_DAY : " + truncateTo(getNow(), Calendar.HOUR_OF_DAY));
        System.out.println("Truncate MINUTE      : " + truncateTo(getNow(), Calendar.MINUTE));
        System.out.println("Truncate SECOND      : " + truncateTo(getNow(), Calendar.SECOND));
        try{
            // Calendar.HOUR differs from HOUR_OF_DAY, so this call must throw.
            truncateTo(getNow(), Calendar.HOUR);
            System.out.println("!!!!!!! Problem, no IllegalArgumentException !!!!!!!!!!!");
        } catch(IllegalArgumentException e){
            System.out.println("The expected exception occurred");
        }
        System.out.println("");

        // These strings are measured against getNowInMillis, so outside production a
        // c42.system.now setting shifts the results.
        long time = System.currentTimeMillis() - (395*DAY);
        System.out.println("13 months ago: " + getElapsedTimeString(new Date(time)));

        time = System.currentTimeMillis() - (359*DAY);
        // 359 days is below the 360-day limit, so this prints in months: 11.97 formats as "12
        // months".
        System.out.println("Year ago yesterday: " + getElapsedTimeString(new Date(time)));

        time = System.currentTimeMillis() - (180*DAY);
        System.out.println("Six months ago: " + getElapsedTimeString(new Date(time)));

        time = System.currentTimeMillis() - (23*HOUR);
        System.out.println("23 hours ago: " + getElapsedTimeString(new Date(time)));

        time = System.currentTimeMillis() - (28*HOUR);
        // 28 hours is 1.17 days and prints as "1.2 days".
        System.out.println("28 hours ago: " + getElapsedTimeString(new Date(time)));
    }

}
