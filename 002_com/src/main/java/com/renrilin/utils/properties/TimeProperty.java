package com.renrilin.utils.properties;

import java.util.concurrent.TimeUnit;

/**
 * A duration given as a number in the unit of the property.
 */
public class TimeProperty extends AbstractProperty<Long> {

    private final TimeUnit unit;

    private TimeProperty(TimeUnit unit) {
        this.unit = unit;
    }

    public static TimeProperty create(TimeUnit unit) {
        return new TimeProperty(unit);
    }

    @Override
    protected Long parse(String text) {
        return Long.valueOf(text);
    }

    /**
     * @return the value converted to the given unit
     */
    public long getValue(TimeUnit target) {
        return target.convert(getValue(), unit);
    }

    /**
     * @return the value in milliseconds, null while it has no value
     */
    public Long getMillis() {
        Long v = getValue();
        return v == null ? null : unit.toMillis(v);
    }
}
