/*
 * Immutable pairing of a source and target guid; its "source>target" text is built once in the
 * constructor and returned by toString.
 */
package com.renrilin.backup;

public final class BackupId {

    private final long sourceGuid;
    private final long targetGuid;
    private final String pair;

    public BackupId(long sourceGuid, long targetGuid) {

        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;

        pair = getIdPair(this.sourceGuid, this.targetGuid);
    }

    public final long getSourceGuid() {
        return sourceGuid;
    }

    public final long getTargetGuid() {
        return targetGuid;
    }

    /**
     * Static, so callers can build the same text without an instance; for example, source 12 and
     * target 7 give "12>7".
     */
    public static final String getIdPair(long sourceGuid, long targetGuid) {
        return sourceGuid + ">" + targetGuid;
    }

    @Override
    public String toString() {
        return pair;
    }

}
