/*
 * Response with no fields of its own. Success and errors come from AbstractServiceResponseMessage.
 */
package com.ixlatra.service.ui.message;

public class DataPasswordResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 5796599995224229673L;

    public DataPasswordResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
