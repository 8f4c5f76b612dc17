/*
 * Deprecated alert that sets no flag bits, reports the history key IAlert.FreeTrialAlert and
 * supplies an empty argument array.
 */
package com.ixlatra.common.alert;

@Deprecated
public class FreeTrialAlert extends AbstractAlert {

    private static final long serialVersionUID = -4537637805581688657L;

    public final static String GUID = FreeTrialAlert.class.getName();

    public FreeTrialAlert() {
        // The second argument 0 equals Flag.NONE.
        super(Long.MAX_VALUE, 0);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
