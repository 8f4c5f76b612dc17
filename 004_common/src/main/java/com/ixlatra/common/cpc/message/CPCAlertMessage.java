/*
 * Request carrying one IAlert, which fromObject copies from another instance.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;

public class CPCAlertMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5913191712105779653L;

    private IAlert alert;

    public CPCAlertMessage() {
    }

    public CPCAlertMessage(IAlert alert) {
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    @Override
    public void fromObject(Object o) {
        CPCAlertMessage msg = (CPCAlertMessage) o;
        // The alert is assigned, not copied, so both messages refer to the same IAlert object.
        this.alert = msg.alert;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
