/*
 * Serializable alert contract: a GUID, an expiration with an expiry test, a history message with
 * its arguments, and bit flags.
 */
package com.ixlatra.common.alert;

import java.io.Serializable;

public interface IAlert extends Serializable {
    /**
     * Each flag is a distinct bit meant to be OR-combined, e.g. DESKTOP_NOTIFICATION | WARNING
     * gives 0x0003.
     */
    public interface Flag {
        public static final int NONE = 0x0000;
        public static final int DESKTOP_NOTIFICATION = 0x0001;
        public static final int WARNING = 0x0002;
    }

    public String getGuid();

    public long getExpiration();

    public boolean isExpired();

    public String getHistoryMessage();

    public Object[] getHistoryMessageObjects();

    public Object[] getHistoryMessageObjects(String showAs);

    public boolean isFlags(int flags);

    public boolean isAnyFlags(int flags);
}
