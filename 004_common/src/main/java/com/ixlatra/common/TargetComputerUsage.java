/*
 * Serializable holder pairing a source guid with a target guid, plus a destination guid that stays
 * null unless set. The no-argument constructor leaves both guids at 0 until the setters are
 * called.
 */
package com.ixlatra.common;

import java.io.Serializable;

public class TargetComputerUsage implements Serializable {
    private static final long serialVersionUID = 7633560237507969674L;

    private long sourceGuid;
    private long targetGuid;
    // the destination (cluster) of a provider server target; null for a computer target
    private Long destinationGuid;

    public TargetComputerUsage() {
    }

    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    /**
     * Boxed so that null can mean no destination; it stays null until setDestinationGuid is
     * called.
     */
    public Long getDestinationGuid() {
        return destinationGuid;
    }

    public void setDestinationGuid(Long destinationGuid) {
        this.destinationGuid = destinationGuid;
    }

    /**
     * Prints only the source and target guids; destinationGuid does not appear in the text.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TargetComputerUsage[");
        buffer.append("sourceGuid = ").append(this.sourceGuid);
        buffer.append(", targetGuid = ").append(this.targetGuid);
        buffer.append("]");
        return buffer.toString();
    }

}
