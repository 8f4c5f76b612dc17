/*
 * Answers a copy or move request with up to three results beside the base class errors: the
 * started job, the properties of an archive already at the destination, or a flag that the source
 * was missing. Each is set through its setter and stays null or false if unset.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.CopyJob;

import java.util.Properties;

/**
 * Answer about a copy or move job: the job, or the archive already found at the new location, or that
 * there was nothing to move.
 */
public class CopyJobResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -7032327740448164368L;

    private CopyJob job;
    private Properties archiveProperties;
    private boolean sourceMissing;

    public CopyJob getJob() {
        return job;
    }

    public void setJob(CopyJob job) {
        this.job = job;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        this.archiveProperties = archiveProperties;
    }

    public boolean isSourceMissing() {
        return sourceMissing;
    }

    public void setSourceMissing(boolean sourceMissing) {
        this.sourceMissing = sourceMissing;
    }

    /**
     * Copies the base response first, then all three fields; the job and properties objects become
     * shared between both messages, not duplicated.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CopyJobResponseMessage msg = (CopyJobResponseMessage) o;
        this.job = msg.job;
        this.archiveProperties = msg.archiveProperties;
        this.sourceMissing = msg.sourceMissing;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ job=" + job + ", archive=" + archiveProperties + ", sourceMissing=" + sourceMissing + " ]";
    }
}
