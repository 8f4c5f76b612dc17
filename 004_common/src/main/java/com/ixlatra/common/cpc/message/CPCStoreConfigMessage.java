/*
 * Carries a configuration date and XML text as a request message. fromObject fills an instance,
 * such as one built with the no-argument constructor, from another instance of this class.
 * toString includes the XML text only when the class logger is at FINEST.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.LangUtils;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPCStoreConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -964283115418160227L;
    private static final Logger log = Logger.getLogger(CPCStoreConfigMessage.class.getName());

    private Date configDate;
    private String configXml;

    public CPCStoreConfigMessage() {
    }

    /**
     * Create a new config message.
     */
    public CPCStoreConfigMessage(Date configDate, String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public Date getConfigDate() {
        return this.configDate;
    }

    public String getConfigXml() {
        return this.configXml;
    }

    /**
     * Returns the serialVersionUID constant as this class's remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * The cast throws ClassCastException for any other type, and the date and XML references are
     * shared with the source rather than copied.
     */
    public void fromObject(Object o) {
        CPCStoreConfigMessage msg = (CPCStoreConfigMessage) o;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("configDate=").append(this.configDate);
        if (log.isLoggable(Level.FINEST))
            buffer.append(", configXml=").append(this.configXml);
        buffer.append(" ]");
        return buffer.toString();
    }
}
