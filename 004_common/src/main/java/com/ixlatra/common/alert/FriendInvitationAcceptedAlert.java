/*
 * Reports that one friend accepted an invitation. It never expires and asks for a desktop
 * notification. The friend's userId is part of the guid, and the display name is the only argument
 * of the history message "IAlert.FriendInvitationAcceptedAlert".
 */
package com.ixlatra.common.alert;

/**
 * A friend accepted this user's invitation. Each friend has an alert of its own.
 */
public class FriendInvitationAcceptedAlert extends AbstractAlert {

    private static final long serialVersionUID = 2287123604460139470L;

    public final static String GUID = FriendInvitationAcceptedAlert.class.getName();

    private final int userId;

    private final String displayName;

    public FriendInvitationAcceptedAlert(int userId, String displayName) {
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION);
        this.userId = userId;
        this.displayName = displayName;
    }

    @Override
    public String getGuid() {
        // Example: userId 5 gives GUID + "|5", so a second acceptance from the same friend has the
        // same guid.
        return GUID + "|" + userId;
    }

    public int getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        // The name is stored when the alert is made, so later renames of the friend don't show
        // here.
        return new Object[] { displayName };
    }

    @Override
    public String toString() {
        return super.toString() + "[ userId=" + userId + ", displayName=" + displayName + " ]";
    }
}
