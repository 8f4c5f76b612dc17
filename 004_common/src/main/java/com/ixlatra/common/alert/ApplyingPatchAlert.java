/*
 * An alert with the class-name guid that never expires (Long.MAX_VALUE) and asks for a desktop
 * notification; its history message is the key "IAlert.ApplyingPatchAlert" with no arguments.
 */
package com.ixlatra.common.alert;

/**
 * Shown while a downloaded upgrade is being applied.
 */
public class ApplyingPatchAlert extends AbstractAlert {

    private static final long serialVersionUID = 5521803313357417121L;

    public final static String GUID = ApplyingPatchAlert.class.getName();

    public ApplyingPatchAlert() {
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
