/*
 * Request with no fields, built on CPCTinyRequestMessage, whose remote id is its serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCGetConfigMessage extends CPCTinyRequestMessage {

    private static final long serialVersionUID = 5863167103594839486L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
