/*
 * Never expires and has flags 0, so no notification or warning bit is set; its history message is
 * the key "IAlert.HelpWelcomeAlert" with no arguments.
 */
package com.ixlatra.common.alert;

public class HelpWelcomeAlert extends AbstractAlert {

    private static final long serialVersionUID = -903187766408120342L;

    public final static String GUID = HelpWelcomeAlert.class.getName();

    public HelpWelcomeAlert() {
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
