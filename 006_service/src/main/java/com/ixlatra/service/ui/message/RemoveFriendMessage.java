/*
 * A request naming one friend by int user id; it is 0 until given to the constructor or copied in
 * by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Removes the friend with the given user id.
 */
public class RemoveFriendMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -7093763559589363483L;

    private int userId;

    public RemoveFriendMessage() {
    }

    public RemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Copies only the user id from another RemoveFriendMessage; the cast throws ClassCastException
     * for other types.
     */
    @Override
    public void fromObject(Object o) {
        this.userId = ((RemoveFriendMessage) o).userId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ userId=" + userId + " ]";
    }
}
