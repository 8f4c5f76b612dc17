package com.ixlatra.service.ui.message;

/**
 * Answer to a WebLoginKeyRequestMessage: the key that logs the user in to the website.
 */
public class WebLoginKeyResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 2220461651675573882L;

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.key = ((WebLoginKeyResponseMessage) o).key;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ key=" + key + " ]";
    }
}
