/*
 * An alert that never expires and asks for a desktop notification; its guid is the class name, and
 * its history message is the key "IAlert.DownloadingPatchAlert" with no arguments.
 */
package com.ixlatra.common.alert;

/**
 * Shown while an upgrade is being downloaded.
 */
public class DownloadingPatchAlert extends AbstractAlert {

    private static final long serialVersionUID = 2817467160021773569L;

    public final static String GUID = DownloadingPatchAlert.class.getName();

    public DownloadingPatchAlert() {
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
