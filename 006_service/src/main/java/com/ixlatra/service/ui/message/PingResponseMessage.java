/*
 * Holds the echoed text beside the base response errors; the text is null when the default
 * constructor is used.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a PingRequestMessage, echoing its text.
 */
public class PingResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -12524562796802400L;

    private String message;

    public PingResponseMessage() {
    }

    public PingResponseMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Copies the base response fields first, then the text, so a copy keeps both errors and echo.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.message = ((PingResponseMessage) o).message;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ message=" + message + " ]";
    }
}
