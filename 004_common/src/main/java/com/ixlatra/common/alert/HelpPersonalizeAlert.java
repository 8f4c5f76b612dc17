/*
 * Alert with no flag bits whose history message is IAlert.HelpPersonalizeAlert and whose history
 * arguments are always an empty array.
 */
package com.ixlatra.common.alert;

public class HelpPersonalizeAlert extends AbstractAlert {

    private static final long serialVersionUID = 466203944398042833L;

    public final static String GUID = HelpPersonalizeAlert.class.getName();

    public HelpPersonalizeAlert() {
        // The second argument 0 equals Flag.NONE, so neither the desktop notification bit nor the
        // warning bit is set.
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
