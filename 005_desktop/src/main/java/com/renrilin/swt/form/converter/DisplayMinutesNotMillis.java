/*
 * Converts a duration between milliseconds in the model and whole minutes on screen, with a floor
 * on the shown value; null passes through both ways.
 */
package com.renrilin.swt.form.converter;

/**
 * Milliseconds stored, whole minutes shown. Minutes are truncated and never shown below the
 * minimum.
 */
public class DisplayMinutesNotMillis implements IValueConverter<Long> {

    private static final long MILLIS_PER_MINUTE = 60L * 1000;

    private final long minimumMinutes;

    public DisplayMinutesNotMillis(long minimumMinutes) {
        this.minimumMinutes = minimumMinutes;
    }

    public Long toDisplay(Long millis) {
        if (millis == null) {
            return null;
        }
        // Integer division truncates: 150,000 ms gives 2 minutes; with a minimum of 5 it shows 5,
        // and toModel(5) returns 300,000 ms.
        return Math.max(millis / MILLIS_PER_MINUTE, minimumMinutes);
    }

    public Long toModel(Long minutes) {
        if (minutes == null) {
            return null;
        }
        return minutes * MILLIS_PER_MINUTE;
    }
}
