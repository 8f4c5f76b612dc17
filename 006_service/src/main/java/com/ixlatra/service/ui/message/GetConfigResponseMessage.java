/*
 * Response message carrying a configuration as an XML string, set after construction through
 * setConfigXml; fromObject copies base-class state first, then the string.
 */
package com.ixlatra.service.ui.message;

public class GetConfigResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8383454285159579787L;

    /**
     * Held under the name config but exposed only as getConfigXml/setConfigXml; null until set.
     */
    private String config;

    public GetConfigResponseMessage() {
    }

    /**
     * @return the config
     */
    public String getConfigXml() {
        return this.config;
    }

    /**
     * @param configXml
     *            the config to set
     */
    public void setConfigXml(final String configXml) {
        this.config = configXml;
    }

    @Override
    public void fromObject(final Object obj) {
        super.fromObject(obj);
        final GetConfigResponseMessage msg = (GetConfigResponseMessage) obj;
        this.config = msg.config;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
