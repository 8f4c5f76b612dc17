/*
 * Response carrying the configuration as an XML string; fromObject copies the parent fields and
 * then configXml.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.LangUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CPCConfigResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 2847599537045235066L;

    private static final Logger log = Logger.getLogger(CPCConfigResponseMessage.class.getName());

    private String configXml;

    public CPCConfigResponseMessage() {
    }

    public CPCConfigResponseMessage(String configXml) {
        this.configXml = configXml;
    }

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCConfigResponseMessage msg = (CPCConfigResponseMessage) o;
        this.configXml = msg.configXml;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass()));
        buffer.append("@").append(hashCode());
        buffer.append("[ ");
        // Only log configxml if finest.
        if (log.isLoggable(Level.FINEST)) {
            buffer.append("configXml=").append(configXml);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
