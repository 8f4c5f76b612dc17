/*
 * Carries the custom alerts the CPC broadcasts to computers as a response message, built either
 * from a caller's list or by copying another message through fromObject.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * Alerts the CPC sends to every computer (custom alerts).
 */
public class CPCAlertListBroadcastMessage extends CPCResponseMessage {
    private static final long serialVersionUID = -7297315838014526385L;

    private List<IAlert> alerts = new ArrayList<IAlert>();

    public CPCAlertListBroadcastMessage() {
    }

    /**
     * Copies into a new ArrayList, so later changes to the caller's list do not reach this
     * message.
     */
    public CPCAlertListBroadcastMessage(List<? extends IAlert> alerts) {
        this.alerts = new ArrayList<IAlert>(alerts);
    }

    public List<IAlert> getAlerts() {
        return alerts;
    }

    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        CPCAlertListBroadcastMessage msg = (CPCAlertListBroadcastMessage) obj;
        // Takes the other message's list itself, not a copy.
        this.alerts = msg.alerts;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ alerts=" + alerts + " ]";
    }
}
