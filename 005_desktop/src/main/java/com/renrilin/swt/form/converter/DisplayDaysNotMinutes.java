package com.renrilin.swt.form.converter;

/**
 * Minutes stored, whole days shown. Days are truncated and never shown below the minimum.
 */
public class DisplayDaysNotMinutes implements IValueConverter<Integer> {

    private static final int MINUTES_PER_DAY = 24 * 60;

    private final int minimumDays;

    public DisplayDaysNotMinutes(int minimumDays) {
        this.minimumDays = minimumDays;
    }

    public Integer toDisplay(Integer minutes) {
        if (minutes == null) {
            return null;
        }
        return Math.max(minutes / MINUTES_PER_DAY, minimumDays);
    }

    public Integer toModel(Integer days) {
        if (days == null) {
            return null;
        }
        return days * MINUTES_PER_DAY;
    }
}
