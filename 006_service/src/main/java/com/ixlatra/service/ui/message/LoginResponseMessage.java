/*
 * Response message to a login request with no fields of its own; fromObject only delegates to the
 * base class.
 */
package com.ixlatra.service.ui.message;

public class LoginResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3619214605687762152L;

    public LoginResponseMessage() {
    }

    @Override
    public void fromObject(final Object obj) {
        super.fromObject(obj);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
