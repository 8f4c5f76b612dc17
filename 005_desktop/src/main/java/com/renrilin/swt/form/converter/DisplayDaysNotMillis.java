package com.renrilin.swt.form.converter;

/**
 * Milliseconds stored, whole days shown. Days are truncated and never shown below the minimum.
 */
public class DisplayDaysNotMillis implements IValueConverter<Long> {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final long minimumDays;

    public DisplayDaysNotMillis(long minimumDays) {
        this.minimumDays = minimumDays;
    }

    public Long toDisplay(Long millis) {
        if (millis == null) {
            return null;
        }
        return Math.max(millis / MILLIS_PER_DAY, minimumDays);
    }

    public Long toModel(Long days) {
        if (days == null) {
            return null;
        }
        return days * MILLIS_PER_DAY;
    }
}
