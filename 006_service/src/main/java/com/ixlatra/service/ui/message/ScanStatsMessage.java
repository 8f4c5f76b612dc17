/*
 * Wraps one ScanStats so it can be sent as a service message and also raised as an event, whose
 * source is the message itself; fromObject copies the stats reference from another instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.Message;

/**
 * The stats of the service's file scan.
 */
public class ScanStatsMessage extends Message implements IServiceMessage, IEvent {

    private static final long serialVersionUID = -7657841830780219935L;

    /**
     * Null after the no-arg constructor until fromObject fills it in.
     */
    private ScanStats scanStats;

    public ScanStatsMessage() {
    }

    public ScanStatsMessage(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    public Object getSource() {
        return this;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is not a ScanStatsMessage.
        this.scanStats = ((ScanStatsMessage) o).scanStats;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ scanStats=" + scanStats + " ]";
    }
}
