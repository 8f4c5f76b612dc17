/*
 * Request carrying one User to save as a friend; fromObject shares the source's User object rather
 * than copying it.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;
import com.renrilin.utils.LangUtils;

public class CPCSaveFriendMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 5809491473380497518L;

    private User user;

    public CPCSaveFriendMessage() {
    }

    public CPCSaveFriendMessage(User user) {
        this.user = user;
    }

    public User getUser() {
        return this.user;
    }

    @Override
    public void fromObject(Object obj) {
        CPCSaveFriendMessage msg = (CPCSaveFriendMessage) obj;
        this.user = msg.user;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Reads the user through getUser and names the class with LangUtils.getClassShortName; a
     * missing user prints as null.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode());
        buffer.append("[ ");
        buffer.append(getUser());
        buffer.append(" ]");
        return buffer.toString();
    }
}
