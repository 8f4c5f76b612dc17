package com.ixlatra.common.alert;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

/**
 * Base of the alerts. An alert is known by its guid (the class name unless a subclass adds to
 * it), expires at an absolute time in milliseconds (Long.MAX_VALUE never expires) and carries
 * IAlert.Flag bits.
 */
public abstract class AbstractAlert implements IAlert {

    private static final long serialVersionUID = 3164708126315402557L;

    private final long timestamp;

    private final long expiration;

    private final int flags;

    protected AbstractAlert(long expiration, int flags) {
        this.timestamp = Time.getNowInMillis();
        this.expiration = expiration;
        this.flags = flags;
    }

    public String getGuid() {
        return getClass().getName();
    }

    /**
     * @return when this alert was raised
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getExpiration() {
        return expiration;
    }

    public boolean isExpired() {
        return Time.getNowInMillis() > expiration;
    }

    /**
     * The "showAs" text (the application name) is ignored unless a subclass uses it.
     */
    public Object[] getHistoryMessageObjects(String showAs) {
        return getHistoryMessageObjects();
    }

    /**
     * @return true when every given bit is set
     */
    public boolean isFlags(int flags) {
        return (this.flags & flags) == flags;
    }

    /**
     * @return true when at least one given bit is set
     */
    public boolean isAnyFlags(int flags) {
        return (this.flags & flags) != 0;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(getClass())).append("[ ");
        buffer.append("guid=").append(getGuid());
        buffer.append(", timestamp=").append(Time.getTimeString(timestamp));
        if (expiration != Long.MAX_VALUE) {
            buffer.append(", expiration=").append(Time.getTimeString(expiration));
        }
        buffer.append(", flags=").append(flags);
        buffer.append(" ]");
        return buffer.toString();
    }
}
