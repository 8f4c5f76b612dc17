/*
 * Wraps a RestoreStats snapshot as a backup message that can be sent as a WebSocket event or over
 * the legacy HTTP path without authorization. The constructor takes the source, target and
 * backup-target flag from the stats for the parent message. toJson writes the message without the
 * current-file and current-byte fields and without the in-progress and problem results. fromObject
 * copies the parent's fields first and then the stats reference.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.restore.RestoreStats;
import com.google.common.annotations.VisibleForTesting;

public class RestoreStatsMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = -4114037447115641241L;

    /**
     * These name constants are the same strings passed to excludeFields in toJson, so renaming a
     * field in RestoreStats requires changing the matching constant.
     */
    @VisibleForTesting
    public static final String CURRENT_FILE_FIELD = "currentFile";
    // these fields are excluded from the JSON output
    public static final String CURRENT_NUM_BYTES_TO_RESTORE_FIELD = "currentNumBytesToRestore";
    public static final String CURRENT_NUM_BYTES_RESTORED_FIELD = "currentNumBytesRestored";

    private RestoreStats restoreStats;

    public RestoreStatsMessage(final RestoreStats restoreStats) {
        // The stats are read before they are stored, so passing null here fails right away in the
        // constructor.
        super(restoreStats.getSourceId(), restoreStats.getTargetId(), restoreStats.isBackupTarget());
        this.restoreStats = restoreStats;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toJson() {
        // The stats can still be null after fromObject copies them from another message, and in
        // that case an empty JSON object is returned instead of the parent's fields.
        if (this.restoreStats == null) {
            return "{}";
        }
        // A new serializer is built on every call. The three named constants plus two literal
        // names are dropped by field name, and everything else on this message is written.
        return new RestJsonBuilder().excludeFields(
                CURRENT_FILE_FIELD,
                CURRENT_NUM_BYTES_RESTORED_FIELD,
                CURRENT_NUM_BYTES_TO_RESTORE_FIELD,
                "inProgressStats",
                "problemResults").create().toJson(this);
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final RestoreStatsMessage msg = (RestoreStatsMessage) o;
        this.restoreStats = msg.restoreStats;
    }

}
