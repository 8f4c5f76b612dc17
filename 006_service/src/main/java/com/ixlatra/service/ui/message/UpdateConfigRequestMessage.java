/*
 * Request that carries a ServiceConfig as XML text. The constructor serialises the config once,
 * and fromObject copies the XML string from another instance. toString appends the XML after a
 * newline.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.config.ConfigProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.message.RequestMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateConfigRequestMessage extends RequestMessage implements IServiceMessage {
    private static final Logger log = Logger.getLogger(UpdateConfigRequestMessage.class.getName());

    private static final long serialVersionUID = 2427276217058474088L;

    private String configXml;

    public UpdateConfigRequestMessage() {
    }

    public UpdateConfigRequestMessage(ServiceConfig config) {
        try {
            // The XML is produced with a ConfigProperties set to overwritten mode.
            this.configXml = config.toXmlString(new ConfigProperties().setOverwrittenMode(true));
        } catch (final Exception e) {
            final DebugException de = new DebugException("Unable to convert ServiceConfig to XML.", e);
            log.log(Level.WARNING, de.getMessage() + "", de);
        }
    }

    public String getConfigXml() {
        return this.configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    /**
     * Only configXml is copied; passing an object of another type throws ClassCastException.
     */
    public void fromObject(Object o) {
        UpdateConfigRequestMessage them = (UpdateConfigRequestMessage) o;
        this.configXml = them.configXml;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String toString() {
        return super.toString() + "\n" + configXml;
    }
}
