/*
 * Announces a pending upgrade by sending the new version as a single token, and is marked as a
 * priority message. The constructor rejects an empty version, and fromBytes reads the token back
 * into newVersion.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class UpgradingMessage extends TokenMessage implements IServiceMessage, IPriorityMessage {
    private static final long serialVersionUID = 7198441962934427677L;

    // fields
    private String newVersion = ""; // simplify client null checking

    public UpgradingMessage() {
    }

    public UpgradingMessage(String newVersion) {
        // Java requires the super call first, so the token array is built before the argument is
        // checked.
        super(new Object[] { newVersion });

        // Values that LangUtils.hasValue reports as having no data are refused with
        // IllegalArgumentException.
        if (!LangUtils.hasValue(newVersion)) {
            throw new IllegalArgumentException("newVersion argument must have data");
        }
        this.newVersion = newVersion;
    }

    public String getNewVersion() {
        return this.newVersion;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        // With no tokenizer or no token, newVersion keeps its default of an empty string.
        if (tokens.hasMoreTokens()) {
            this.newVersion = tokens.nextToken();
        }
    }

    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        // super.toString is not used; the output looks like "UpgradingMessage@<hashCode>[
        // newVersion=... ]".
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("newVersion=").append(this.newVersion);
        buffer.append(" ]");
        return buffer.toString();
    }
}
