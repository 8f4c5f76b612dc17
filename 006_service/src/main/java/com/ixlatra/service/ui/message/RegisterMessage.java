/*
 * Registration request holding email and password in an object array at fixed slots, read back by
 * cast.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Request to register with an email and password.
 */
public class RegisterMessage extends ObjectArrayMessage implements IServiceMessage {

    private static final long serialVersionUID = 8125809521096450101L;

    /**
     * Slot numbers must match the order in the two-argument constructor: email first, then
     * password.
     */
    public static int EMAIL_INDEX = 0;
    public static int PASSWORD_INDEX = 1;

    public RegisterMessage() {
    }

    public RegisterMessage(String email, String password) {
        super(new Object[] { email, password });
    }

    public String getEmail() {
        return (String) super.get(EMAIL_INDEX);
    }

    public String getPassword() {
        return (String) super.get(PASSWORD_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
