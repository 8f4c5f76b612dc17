/*
 * Carries a single int count of minutes, 0 with the default constructor, and copies it in
 * fromObject; the receiver decides what a given value does.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Pauses the service for the given number of minutes.
 */
public class PauseSystemMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 1977763383622030666L;

    private int minutes;

    public PauseSystemMessage() {
    }

    /**
     * No range check is made here, so negative or zero minutes reach the receiver unchanged.
     */
    public PauseSystemMessage(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutes() {
        return minutes;
    }

    @Override
    public void fromObject(Object o) {
        this.minutes = ((PauseSystemMessage) o).minutes;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ minutes=" + minutes + " ]";
    }
}
