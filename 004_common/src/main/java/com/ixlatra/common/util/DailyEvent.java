package com.ixlatra.common.util;

import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.Date;

/**
 * A class to represent daily events such as nightly or working hours. The start and end time are in 24 hour time and
 * are compared to the time of day portion of Time.getNow().
 * 
 * This class is for things like nightly or working hours backups
 * 
 */
public class DailyEvent {

    /** The event start time in milliseconds */
    private final int startTime;
    /** The event end time in milliseconds */
    private final int endTime;

    /**
     * 
     * @param startTime
     *            "HH:mm" - 24 hour time of the start of the event
     * @param endTime
     *            "HH:mm" - 24 hour time of the end of the event
     * @throws ParseException
     */
    public DailyEvent(String startTime, String endTime) throws ParseException {
        // A malformed "HH:mm" string throws ParseException here, so no half-built event is ever
        // created.
        this.startTime = timeOfDayInMillis(startTime);
        this.endTime = timeOfDayInMillis(endTime);
    }

    /**
     * The event end time in milliseconds
     */
    public int getEndTime() {
        return endTime;
    }

    /**
     * The event start time in milliseconds
     */
    public int getStartTime() {
        return startTime;
    }

    /**
     * The event duration in milliseconds
     */
    public long getDuration() {
        if (startTime <= endTime) {
            return endTime - startTime;
        } else {
            // The event wraps past midnight, e.g. 22:00 to 06:00 gives 86,400,000 - 79,200,000 +
            // 21,600,000 = 28,800,000 ms (8 hours). Equal start and end gives a duration of 0.
            return 24 * 60 * 60 * 1000 - startTime + endTime;
        }
    }

    /**
     * Check to see if Time.getNow() within this event
     * 
     * @return true if Time.getNow() is within this event
     */
    public boolean within() {
        return within(Time.getNow());
    }

    /**
     * Check to see if the specified time is within this event
     * 
     * @param date
     * @return true if the time of day of the specified date is within this event
     */
    public boolean within(Date date) {
        int current = timeOfDayInMillis(date);
        if (startTime <= endTime) {
            // The start is inclusive and the end is exclusive, so an event with equal start and
            // end never matches.
            return current >= startTime && current < endTime;
        } else {
            // For a window that crosses midnight, a time matches if it falls after the start or
            // before the end.
            return current >= startTime || current < endTime;
        }
    }

    //
    // PRIVATE

    /**
     * Convenience method to provide the time of day in millies.
     * 
     * @param time "HH:mm" - 24 hour time
     * @return time of day in millies
     * @throws ParseException
     */
    private int timeOfDayInMillis(String time) throws ParseException {
        Date d = Time.parseDateFromString("HH:mm", time);
        return timeOfDayInMillis(d);
    }

    /**
     * Get the time of day in millis
     * 
     * @param d
     *            date
     * @return time of day in millis
     */
    private int timeOfDayInMillis(Date d) {
        // Offset of d from its date part, which is compared against the start and end offsets.
        return (int) (d.getTime() - Time.getDatePart(d).getTime());
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DailyEvent[ ");
        buffer.append("startTime=").append(startTime);
        buffer.append(", endTime=").append(endTime);
        buffer.append(" ]");
        return buffer.toString();
    }
}
