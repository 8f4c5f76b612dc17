/*
 * Wraps a possibly null User so the desktop UI can observe it, answering each field with a default
 * when no User is set. A nested ConnectedDurationModel tracks when the user connected as a
 * separate observable, so connection-time observers are told only through notifyConnectedUpdate,
 * not by general updates. setUser does not notify by itself; callers such as
 * UserListModel.setUsers call notifyUpdate afterwards.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.IUser;
import com.ixlatra.common.User;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.Properties;

public class UserModel extends Model implements IUser, Comparable<UserModel> {

    /**
     * Keep track of when this user connected.
     */
    public class ConnectedDurationModel extends Model {
        /**
         * Start of the connection in milliseconds; 0 or less means not connected.
         */
        private long connectedTimeInMillis = 0;

        public int getUserId() {
            return UserModel.this.getUserId();
        }
        public void setConnectedTimeInMillis(long connectedTimeInMillis) {
            // Does not notify; observers learn of the change only through
            // UserModel.notifyConnectedUpdate.
            this.connectedTimeInMillis = connectedTimeInMillis;
        }
        public long getDuration() {
            // Only meaningful while isConnected is true; started at 4000 with now at 10000 it
            // gives 6000.
            return Time.getNowInMillis() - connectedTimeInMillis;
        }

        public boolean isConnected() {
            return connectedTimeInMillis>0;
        }
    }

    private final ConnectedDurationModel connected;
    /**
     * Marks the user running this client; set only through the two-argument constructor.
     */
    private boolean self;
    private User user;

    public UserModel() {
        connected = new ConnectedDurationModel();
    }

    public UserModel(User user, boolean self) {
        connected = new ConnectedDurationModel();
        this.user = user;
        this.self = self;
    }
    
    public void addConnectionDurationObserver(IModelObserver observer) {
        this.connected.addObserver(observer);
    }
    public void removeConnectionDurationObserver(IModelObserver observer) {
        this.connected.removeObserver(observer);
    }

    public User getUserObject() {
        return user;
    }
    public void setUser(User user) {
        this.user = user;
    }
    public int getUserId() {
        // 0 stands for no user.
        return user!=null ? user.getUserId() : 0;
    }
    public String getEmail() {
        return user!=null ? user.getEmail() : null;
    }
    public String getFirstName() {
        return user!=null ? user.getFirstName() : null;
    }
    public String getLastName() {
        return user!=null ? user.getLastName() : null;
    }
    public String getNickname() {
        return user!=null ? user.getNickname() : null;
    }
    public String getDisplayName() {
        return user!=null ? user.getDisplayName() : null;
    }
    public String getOrgName() {
        return user!=null ? user.getOrgName() : null;
    }
    public boolean isAccepted() {
        return user!=null ? user.isAccepted() : false;
    }
    public boolean isDeclined() {
        return user!=null ? user.isDeclined() : false;
    }
    public boolean isInvited() {
        // Without a User, isInvited, isFriendshipInitiator and isOffered default to true while the
        // other flags default to false.
        return user!=null ? user.isInvited() : true;
    }
    public boolean isFriendshipInitiator() {
        return user!=null ? user.isFriendshipInitiator() : true;
    }
    public boolean isOffered() {
        // The self user always counts as offering once a User is set.
        return user!=null ? user.isOffered() || this.self : true;
    }
    public long getOfferedBytes() {
        return user!=null ? user.getOfferedBytes() : 0;
    }
    public boolean isRequestForSpace() {
        return user!=null ? user.isRequestForSpace() : false;
    }
    public boolean isEmailFromAuthorityLocationConfig() {
        return user!=null ? user.isEmailFromAuthorityLocationConfig() : false;
    }
    public boolean isSelf() {
        return self;
    }
    public boolean isLdap() {
        return user!=null ? user.isLdap() : false;
    }
    public boolean isAutoOfferSelf() {
        // Uses the User's own setting when present; otherwise it is true unless AppModel reports a
        // pro client, so an AppModel instance must exist by then.
        if (user != null && user.isAutoOfferSelf() != null) {
            return user.isAutoOfferSelf();
        } else {
            boolean proClient = AppModel.getInstance().isProClient();
            return !proClient;
        }
    }
    public Properties getProperties() {
        return user!=null ? user.getProperties() : new Properties();
    }

    public long getConnectedDuration() {
        return this.connected.getDuration();
    }

    public boolean isConnected() {
        return this.connected.isConnected();
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        this.connected.setConnectedTimeInMillis(connectedTimeInMillis);
    }

    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        // First and last name are joined with a space; a last name alone keeps the leading space,
        // as in " B".
        if (LangUtils.hasValue(getFirstName())) {
            sb.append(getFirstName());
        }
        if (LangUtils.hasValue(getLastName())) {
            sb.append(' ').append(getLastName());
        }
        // The nickname is used only when neither name part gave any text.
        if (!LangUtils.hasValue(sb.toString()) && LangUtils.hasValue(getNickname())) {
            sb.append(getNickname());
        }
        return sb.toString();
    }

    
    /**
     * Orders by display name, then email; a missing value sorts before any present one. Remaining ties fall
     * back to hashCode, so the order between such entries may differ from run to run.
     */
    public int compareTo(UserModel another) {
        int compare=0;
        if(compare==0) {
            compare = valueOrEmpty(getDisplayName()).compareTo(valueOrEmpty(another.getDisplayName()));
        }
        if(compare==0) {
            compare = valueOrEmpty(getEmail()).compareTo(valueOrEmpty(another.getEmail()));
        }
        if(compare==0) {
            compare = new Integer(this.hashCode()).compareTo(new Integer(another.hashCode()));
        }
        return compare;
    }

    /**
     * Missing values become the empty string, which sorts before any non-empty one.
     */
    private static String valueOrEmpty(String value) {
        return LangUtils.hasValue(value) ? value : "";
    }

    @Override
    public String toString() {
        if(user!=null) {
            return user.toString();
        } else {
            // With no User, falls back to the inherited toString.
            return super.toString();
        }
    }

    public boolean isEmpty() {
        return user==null;
    }

    public void notifyConnectedUpdate() {
        this.connected.notifyUpdate();
    }
    

}
