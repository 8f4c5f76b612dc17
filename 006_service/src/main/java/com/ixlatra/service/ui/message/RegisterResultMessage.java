/*
 * Returns an int code for a registration beside the errors of the base response; the default
 * constructor leaves the code at 0.
 */
package com.ixlatra.service.ui.message;

/**
 * The result code of a registration.
 */
public class RegisterResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -216669038700802682L;

    private int resultCode;

    public RegisterResultMessage() {
    }

    public RegisterResultMessage(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Base response first, then the code, so both parts survive a copy.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.resultCode = ((RegisterResultMessage) o).resultCode;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ resultCode=" + resultCode + " ]";
    }
}
