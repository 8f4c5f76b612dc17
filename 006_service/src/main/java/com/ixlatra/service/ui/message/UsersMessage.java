/*
 * Pairs this computer's user id with a list of users, sent as a service message and an event. The
 * constructor copies the given users into its own list; fromObject takes both fields from another
 * UsersMessage and shares its list object.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The users of the peer network, with the id of this computer's own user (0 when there is none).
 */
public class UsersMessage extends Message implements IServiceMessage, IEvent {

    private static final long serialVersionUID = 2965897444615638115L;

    private int myUserId;
    private List<User> users = new ArrayList<User>();

    public UsersMessage() {
    }

    public UsersMessage(int myUserId, Collection<User> users) {
        this.myUserId = myUserId;
        // A null collection throws NullPointerException.
        this.users.addAll(users);
    }

    public int getMyUserId() {
        return myUserId;
    }

    public List<User> getUsers() {
        // The live list; changes made to it show in the message and in toString.
        return users;
    }

    public Object getSource() {
        return this;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is another message type.
        UsersMessage msg = (UsersMessage) o;
        this.myUserId = msg.myUserId;
        this.users = msg.users;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ myUserId=" + myUserId + ", users=" + users + " ]";
    }
}
