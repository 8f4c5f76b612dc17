/*
 * An alert that never expires and sets both the DESKTOP_NOTIFICATION and WARNING bits, so isFlags
 * for either or both is true; its history key is "IAlert.SystemErrorAlert".
 */
package com.ixlatra.common.alert;

public class SystemErrorAlert extends AbstractAlert {

    private static final long serialVersionUID = -6407358802734712935L;

    public final static String GUID = SystemErrorAlert.class.getName();

    public SystemErrorAlert() {
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION | Flag.WARNING);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
