/*
 * Alert flagged for both desktop notification and warning, whose history key is
 * IAlert.MissingDataPassword; only the showAs overload yields a message argument.
 */
package com.ixlatra.common.alert;

public class MissingDataPassword extends AbstractAlert {

    private static final long serialVersionUID = 7313469777111850417L;

    public final static String GUID = MissingDataPassword.class.getName();

    public MissingDataPassword() {
        // The OR gives 0x0003, setting both flag bits.
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION | Flag.WARNING);
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects(String showAs) {
        Object[] objects = new Object[] {
            showAs
        };
        return objects;
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
