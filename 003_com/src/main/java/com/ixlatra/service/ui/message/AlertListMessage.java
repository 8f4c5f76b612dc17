/*
 * Carries a list of alerts and a newAlert flag as a message that converts itself to bytes and back
 * with Java serialization. toBytes writes the list and then the flag, and fromBytes reads them
 * back in that same order through C42WhitelistObjectInputStream, which rejects any class whose
 * name fails its package and class whitelist.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.C42WhitelistObjectInputStream;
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
     * Raw list whose elements toString casts to IAlert. It stays null after the no-argument
     * constructor until fromBytes fills it.
     */
    private List alerts;

    private boolean newAlert;

    public AlertListMessage() {
    }

    public AlertListMessage(final List alerts, final boolean newAlert) {
        this.alerts = alerts;
        this.newAlert = newAlert;
    }

    @Override
    public long getRemoteId() {
        // The message id is the class's serialVersionUID, so it changes whenever that constant
        // changes.
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream o = new ObjectOutputStream(out);
            o.writeObject(alerts);
            o.writeBoolean(newAlert);
            // Flush moves the object stream's buffered bytes into out; without it toByteArray
            // could return a truncated payload.
            o.flush();
        } catch (final Throwable t) {
            throw new DebugRuntimeException("Unable to serialize AlertListMessage, " + t.getMessage(), t,
                    new Object[] { this });
        }
        return out.toByteArray();
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            // The whitelist stream makes readObject throw InvalidClassException for any class
            // outside its allowed prefixes. That failure, like any other, is rethrown as
            // DebugRuntimeException.
            final ObjectInputStream o = new C42WhitelistObjectInputStream(in);
            alerts = (List) o.readObject();
            newAlert = o.readBoolean();
            o.close();
        } catch (final Throwable t) {
            throw new DebugRuntimeException("Unable to deserialize AlertListMessage, " + t.getMessage(), t,
                    new Object[] { this });
        }
    }

    public List getAlerts() {
        return alerts;
    }

    public boolean isNewAlert() {
        return newAlert;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("newAlert=").append(newAlert);
        // Requires alerts to be non-null and every element to be an IAlert; otherwise the iterator
        // call or the cast throws.
        final Iterator iter = alerts.iterator();
        while (iter.hasNext()) {
            final IAlert alert = (IAlert) iter.next();
            buffer.append(", ").append(alert);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
