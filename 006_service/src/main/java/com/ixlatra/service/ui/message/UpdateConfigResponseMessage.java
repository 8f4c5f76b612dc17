/*
 * Adds one XML string to the inherited response fields; fromObject copies the inherited fields
 * through super before its own.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to an UpdateConfigRequestMessage: the config as saved, in XML.
 */
public class UpdateConfigResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 9111532949692678316L;

    private String configXml;

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    @Override
    public void fromObject(Object o) {
        // Without this call the inherited fields would not be copied.
        super.fromObject(o);
        this.configXml = ((UpdateConfigResponseMessage) o).configXml;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The whole XML goes into toString, so logging this message logs the config.
        return super.toString() + "[ configXml=" + configXml + " ]";
    }
}
