/*
 * Returns to the UI the properties of the archive that an attach replaced, next to the errors held
 * by the response base class.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Answer to an AttachArchiveRequestMessage: the archive that was in use before, which the user may delete.
 */
public class AttachArchiveResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 816782534365569422L;

    private Properties originalArchive;

    public Properties getOriginalArchive() {
        return originalArchive;
    }

    public void setOriginalArchive(Properties originalArchive) {
        this.originalArchive = originalArchive;
    }

    /**
     * Runs the base class copy first, then takes over the other response's properties reference,
     * which both messages then share; the cast throws ClassCastException for any other type.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.originalArchive = ((AttachArchiveResponseMessage) o).originalArchive;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ originalArchive=" + originalArchive + " ]";
    }
}
