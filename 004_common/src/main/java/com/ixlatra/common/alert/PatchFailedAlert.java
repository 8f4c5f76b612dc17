/*
 * An alert that never expires and carries only the WARNING flag, without a desktop notification;
 * its history key "IAlert.PatchFailedAlert" has no arguments.
 */
package com.ixlatra.common.alert;

/**
 * Logged when an upgrade could not be downloaded or applied.
 */
public class PatchFailedAlert extends AbstractAlert {

    private static final long serialVersionUID = 8125540373319913460L;

    public final static String GUID = PatchFailedAlert.class.getName();

    public PatchFailedAlert() {
        super(Long.MAX_VALUE, Flag.WARNING);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
