/*
 * Request message to save a User and its UserConfig under an int user id, with a flag confirming a
 * change of location; values come from the constructor, fromObject copies all four, and toString
 * prints them all in brackets.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.renrilin.messaging.message.RequestMessage;

public class SaveFriendMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 9095999023829091217L;

    private int userId;

    private User user;

    private UserConfig config;

    /**
     * Defaults to false when built by the no-argument constructor.
     */
    private boolean confirmChangeLocation;

    public SaveFriendMessage() {
        super();
    }

    /**
     * The id is taken separately from the User object, so nothing here keeps the two consistent.
     */
    public SaveFriendMessage(final int lUserId, final User user, final UserConfig config,
            final boolean confirmChangeLocation) {
        userId = lUserId;
        this.user = user;
        this.config = config;
        this.confirmChangeLocation = confirmChangeLocation;
    }

    /**
     * @return Returns the user id.
     */
    public int getUserId() {
        return this.userId;
    }

    /**
     * @return Returns the user.
     */
    public User getUser() {
        return this.user;
    }

    /**
     * @return Returns the config.
     */
    public UserConfig getConfig() {
        return this.config;
    }

    public boolean isConfirmChangeLocation() {
        return this.confirmChangeLocation;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object obj) {
        // The cast throws ClassCastException for any other type; user and config are shared
        // references, not copies.
        final SaveFriendMessage msg = (SaveFriendMessage) obj;
        this.userId = msg.userId;
        this.user = msg.user;
        this.config = msg.config;
        this.confirmChangeLocation = msg.confirmChangeLocation;
    }

    @Override
    public String toString() {
        // Prints the fields in the order id, user, config, flag, each through its own toString.
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("userId=").append(this.userId);
        buffer.append(", user=").append(this.user);
        buffer.append(", config=").append(this.config);
        buffer.append(", confirmChangeLocation=").append(this.confirmChangeLocation);
        buffer.append(" ]");
        return buffer.toString();
    }
}
