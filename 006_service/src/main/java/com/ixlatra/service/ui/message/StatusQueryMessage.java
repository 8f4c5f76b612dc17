/*
 * Carries an application code, an OS user name and a user home directory as ordered tokens of a
 * TokenMessage. The three-argument constructor passes the values to the superclass as tokens and
 * keeps its own copies in fields. fromBytes rebuilds the fields from the token stream in the same
 * order, and getRemoteId reports the class's serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

/**
 * *** DON'T CHANGE THE PARAM ORDER ***
 * 
 */
public class StatusQueryMessage extends TokenMessage implements IServiceMessage, ITrayMessage, IPriorityMessage,
        IUIConnectCheckMessage {
    private static final long serialVersionUID = -3397450101696137049L;

    private String appCode;
    private String userName;
    private String userHome;

    public StatusQueryMessage() {
    }

    public StatusQueryMessage(String appCode, String uname, String uhome) {
        // This token order must match the order fromBytes reads them in; swapping entries would
        // put each value into the wrong field on the receiving side.
        super(new Object[] { appCode, uname, uhome });

        this.appCode = appCode;
        this.userName = uname;
        this.userHome = uhome;
    }

    public String getAppCode() {
        return this.appCode;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getUserHome() {
        return this.userHome;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer tokens = getTokenizer();
        // With no tokenizer the fields keep their current values, which are null after the
        // no-argument constructor.
        if (tokens == null) {
            return;
        }
        // parse back out in order
        this.appCode = tokens.nextToken();
        // The later tokens are optional: with two tokens userHome stays null, and with one token
        // only appCode is set.
        if (tokens.hasMoreTokens()) {
            this.userName = tokens.nextToken();
            if (tokens.hasMoreTokens()) {
                this.userHome = tokens.nextToken();
            }
        }
    }

    public interface Property {
        public static final String APP_CODE = "appCode";

        public static final String OS_USER_NAME = "osUserName";
    }
}
