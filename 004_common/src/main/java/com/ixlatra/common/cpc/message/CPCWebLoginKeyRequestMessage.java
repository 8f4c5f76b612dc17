/*
 * Request with no payload: fromObject copies nothing, and toString prints only the simple class
 * name and hash code around empty brackets.
 */
package com.ixlatra.common.cpc.message;

public class CPCWebLoginKeyRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 9079451156108486667L;

    public void fromObject(Object o) {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append(" ]");
        return buffer.toString();
    }

}
