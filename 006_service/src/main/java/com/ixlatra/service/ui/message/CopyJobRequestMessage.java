/*
 * Keeps the two ways of naming a job apart. Each setter clears the fields of the other form, so
 * after either setter only that form is set.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Request to copy a backup job, identified either by its job id or by
 * its source and target computers.
 */
public class CopyJobRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3816324463961265348L;

    private Long jobId;
    private Long sourceGuid;
    private Long targetGuid;

    /**
     * Copies all three fields as they are, nulls included.
     */
    public void fromObject(Object o) {
        CopyJobRequestMessage msg = (CopyJobRequestMessage) o;
        this.jobId = msg.jobId;
        this.sourceGuid = msg.sourceGuid;
        this.targetGuid = msg.targetGuid;
    }

    public Long getJobId() {
        return this.jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
        // Clearing the guids means a non-null job id marks the job id form as the one in use.
        this.sourceGuid = null;
        this.targetGuid = null;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public Long getSourceGuid() {
        return this.sourceGuid;
    }

    public Long getTargetGuid() {
        return this.targetGuid;
    }

    public void setSource(long sourceGuid, long targetGuid) {
        // For example, setSource(5, 9) leaves jobId null, sourceGuid 5 and targetGuid 9, replacing
        // any job id set earlier.
        this.jobId = null;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

}
