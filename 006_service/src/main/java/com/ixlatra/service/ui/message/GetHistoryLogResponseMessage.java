/*
 * Sends the raw bytes of the history log file and also serves as an event with itself as source.
 * The array is stored and returned without copying, so changing it changes the message.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.Message;

/**
 * The service's history log, as the bytes of its file.
 */
public class GetHistoryLogResponseMessage extends Message implements IServiceMessage, IEvent {

    private static final long serialVersionUID = -3170409353103079765L;

    private byte[] historyBytes;

    public GetHistoryLogResponseMessage() {
    }

    public GetHistoryLogResponseMessage(byte[] historyBytes) {
        this.historyBytes = historyBytes;
    }

    public byte[] getHistoryBytes() {
        return historyBytes;
    }

    public Object getSource() {
        return this;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        this.historyBytes = ((GetHistoryLogResponseMessage) o).historyBytes;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints the byte count rather than the content, 0 when the array is null; a 2048-byte log
        // shows as historyBytes=2048.
        return super.toString() + "[ historyBytes=" + (historyBytes == null ? 0 : historyBytes.length) + " ]";
    }
}
