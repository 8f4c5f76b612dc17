/*
 * An alert that never expires and has no flag bits (0), so isAnyFlags is false for any bits; its
 * history key is "IAlert.HelpIntroAlert" with no arguments.
 */
package com.ixlatra.common.alert;

public class HelpIntroAlert extends AbstractAlert {

    private static final long serialVersionUID = 6230968133521530817L;

    public final static String GUID = HelpIntroAlert.class.getName();

    public HelpIntroAlert() {
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
