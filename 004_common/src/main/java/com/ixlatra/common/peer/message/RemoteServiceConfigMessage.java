/*
 * Carries a remote service config reply as XML text, held in the inherited StringMessage value
 * that getXml and setXml read and write.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.message.StringMessage;

/**
 * A remote service config response to a remote service config request.
 * 
 */
public class RemoteServiceConfigMessage extends StringMessage implements ITargetMessage {
    private static final long serialVersionUID = -5375798914854643745L;

    public RemoteServiceConfigMessage() {
    }

    public RemoteServiceConfigMessage(String xml) {
        super(xml);
    }

    public String getXml() {
        return getValue();
    }

    public void setXml(String xml) {
        setValue(xml);
    }

    /**
     * The remote id is this class's fixed serialVersionUID, so every instance reports the same id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
