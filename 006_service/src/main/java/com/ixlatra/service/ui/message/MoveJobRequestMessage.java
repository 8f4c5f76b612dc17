/*
 * Request message asking to move a SourceManifestCopyJob to a new archive location given as a
 * string; both values are set in the constructor and copied by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.SourceManifestCopyJob;
import com.renrilin.messaging.message.RequestMessage;

public class MoveJobRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -2462643598789428253L;

    private SourceManifestCopyJob job;
    private String newArchiveLocation;

    public MoveJobRequestMessage() {
    }

    public MoveJobRequestMessage(final SourceManifestCopyJob job, final String newArchiveLocation) {
        this.job = job;
        this.newArchiveLocation = newArchiveLocation;
    }

    public SourceManifestCopyJob getJob() {
        return this.job;
    }

    public String getNewArchiveLocation() {
        return this.newArchiveLocation;
    }

    @Override
    public void fromObject(final Object obj) {
        // The cast throws ClassCastException for any other type; the job reference is shared with
        // the source message, not duplicated.
        final MoveJobRequestMessage msg = (MoveJobRequestMessage) obj;
        this.job = msg.job;
        this.newArchiveLocation = msg.newArchiveLocation;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
