/*
 * Carries a list of alerts plus a flag marking a new alert, and encodes both with Java object
 * serialization. toBytes writes the list and then the boolean into one ObjectOutputStream.
 * fromBytes reads them back in that same order, so the two methods must change together. A failure
 * in either direction is rethrown as a DebugRuntimeException that holds this message.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.message.Message;
import com.renrilin.utils.LangUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

public class AlertListMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -5032214816476155230L;

    /**
     * Raw list. toString casts each element to IAlert, so the list must hold only IAlert
     * instances.
     */
    private List alerts;

    private boolean newAlert;

    public AlertListMessage() {
    }

    public AlertListMessage(List alerts, boolean newAlert) {
        this.alerts = alerts;
        this.newAlert = newAlert;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream s = new ObjectOutputStream( out );
            s.writeObject(this.alerts);
            s.writeBoolean(this.newAlert);
            // The flush pushes the buffered boolean into the byte array before toByteArray reads
            // it.
            s.flush();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize AlertListMessage, " + e.getMessage(), e, new Object[] {this});
        }
        return out.toByteArray();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            ObjectInputStream s = new ObjectInputStream( in );
            this.alerts = (List)s.readObject();
            this.newAlert = s.readBoolean();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize AlertListMessage, " + e.getMessage(), e, new Object[] {this});
        }
    }

    public List getAlerts() {
        return this.alerts;
    }

    public boolean isNewAlert() {
        return this.newAlert;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Output looks like ClassName@hash[ newAlert=true, alertA, alertB ].
        buffer.append(LangUtils.getClassShortName(this.getClass())).append( "@" ).append(this.hashCode())
            .append("[ ");
        buffer.append("newAlert=").append(newAlert);
        for (Iterator iter = alerts.iterator(); iter.hasNext();) {
            IAlert a = (IAlert)iter.next();
            buffer.append(", ").append(a);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
