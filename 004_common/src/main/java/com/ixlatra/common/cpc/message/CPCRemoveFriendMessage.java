/*
 * Request carrying only the integer user id of the friend to remove; the no-argument constructor
 * leaves it at 0 until setUserId is called.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.LangUtils;

public class CPCRemoveFriendMessage extends CPCTinyRequestMessage {
    private static final long serialVersionUID = -2281140094574556792L;

    private int userId;

    public CPCRemoveFriendMessage() {
    }

    public CPCRemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Names the class through LangUtils.getClassShortName, then adds the hash code and the user
     * id.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode());
        buffer.append("[ ");
        buffer.append("userId=").append(this.userId);
        buffer.append(" ]");
        return buffer.toString();
    }

}
