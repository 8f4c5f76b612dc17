package com.ixlatra.common.alert;

/**
 * Raised when the real-time file watcher is not available on this OS. The history message names
 * the OS, e.g. "IAlert.RealtimeWatcherAlert.Linux", so each OS can have its own text.
 */
public class RealtimeWatcherAlert extends AbstractAlert {

    private static final long serialVersionUID = -1623404896016370218L;

    public final static String GUID = RealtimeWatcherAlert.class.getName();

    private final String osCode;

    public RealtimeWatcherAlert(String osCode) {
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION | Flag.WARNING);
        this.osCode = osCode;
    }

    public String getOsCode() {
        return osCode;
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + osCode;
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
