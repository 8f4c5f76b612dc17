/*
 * Response message carrying a website host name, which stays null unless it is given to the
 * constructor or the setter. fromObject passes the inherited error set along with the host name.
 */
package com.ixlatra.common.cpc.message;

/**
 * Response message indicating the backup site's configuration has changed.
 */
public class CPCServerConfigChangedMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 7327407916236721768L;

    private String websiteHostname = null;

    /**
     * Constructor for JMS/serializable requisite.
     */
    public CPCServerConfigChangedMessage() {
    }

    /**
     * @param websiteHostname
     */
    public CPCServerConfigChangedMessage(String websiteHostname) {
        this.websiteHostname = websiteHostname;
    }

    public String getWebsiteHostname() {
        return this.websiteHostname;
    }

    public void setWebsiteHostname(String websiteHostname) {
        this.websiteHostname = websiteHostname;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object obj) {
        // Copies the error set first so that a copied message keeps the source's success state,
        // then copies the host name.
        super.fromObject(obj);
        CPCServerConfigChangedMessage msg = (CPCServerConfigChangedMessage) obj;
        this.websiteHostname = msg.websiteHostname;
    }

    /**
     * Prints only the host name; the base class's error set does not appear in this text.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append("websiteHostname=").append(this.websiteHostname);
        buffer.append(" ]");
        return buffer.toString();
    }

}
