package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks the tray to show one of its popups.
 */
public class TrayPopupMessage extends Message implements ITrayMessage {

    private static final long serialVersionUID = 7644595740673596313L;

    public enum Popup {
        /** The desktop has exited, but the service still backs up. */
        STILL_RUNNING
    }

    private Popup popup;

    public TrayPopupMessage() {
    }

    public TrayPopupMessage(Popup popup) {
        this.popup = popup;
    }

    @Override
    public void fromObject(Object o) {
        this.popup = ((TrayPopupMessage) o).popup;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ popup=" + popup + " ]";
    }
}
