/*
 * Request for the root paths; it carries no data, so fromObject copies nothing.
 */
package com.ixlatra.common.cps.message;

public class CPSGetRootPathsRequestMessage extends CPSRequestMessage {

    private static final long serialVersionUID = 3237840295514526086L;

    public void fromObject(Object o) {
        // no need to send anything.
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
