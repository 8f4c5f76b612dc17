/*
 * Alert carrying only the DESKTOP_NOTIFICATION flag bit, with history key
 * IAlert.LicenseExpiredAlert and no history arguments.
 */
package com.ixlatra.common.alert;

public class LicenseExpiredAlert extends AbstractAlert {

    private static final long serialVersionUID = -1245224848384633716L;

    public final static String GUID = LicenseExpiredAlert.class.getName();

    public LicenseExpiredAlert() {
        // The flag value is 0x0001, so only the desktop notification bit is set and WARNING is
        // not.
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
