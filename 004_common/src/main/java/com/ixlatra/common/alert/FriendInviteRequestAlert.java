/*
 * Reports an invitation from one friend. It never expires and asks for a desktop notification. The
 * guid is the class name joined by "|" to the inviter's userId, and the history key
 * "IAlert.FriendInviteRequestAlert" takes the display name as its one argument.
 */
package com.ixlatra.common.alert;

/**
 * A friend invited this user. Each friend has an alert of its own.
 */
public class FriendInviteRequestAlert extends AbstractAlert {

    private static final long serialVersionUID = 7768211496398135573L;

    public final static String GUID = FriendInviteRequestAlert.class.getName();

    private final int userId;

    private final String displayName;

    public FriendInviteRequestAlert(int userId, String displayName) {
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION);
        this.userId = userId;
        this.displayName = displayName;
    }

    @Override
    public String getGuid() {
        // Example: userId 12 gives GUID + "|12"; two invitations from one friend give one guid.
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
        // Holds the name as it was when the alert was made.
        return new Object[] { displayName };
    }

    @Override
    public String toString() {
        return super.toString() + "[ userId=" + userId + ", displayName=" + displayName + " ]";
    }
}
