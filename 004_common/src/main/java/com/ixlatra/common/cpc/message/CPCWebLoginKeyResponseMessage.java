package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * Answer to a CPCWebLoginKeyRequestMessage: a short-lived key that signs the user in on the web
 * site.
 */
public class CPCWebLoginKeyResponseMessage extends CPCResponseMessage implements ISecureMessage {
    private static final long serialVersionUID = 8322455113553012361L;

    private String key;

    public CPCWebLoginKeyResponseMessage() {
    }

    public CPCWebLoginKeyResponseMessage(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        this.key = ((CPCWebLoginKeyResponseMessage) obj).key;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
