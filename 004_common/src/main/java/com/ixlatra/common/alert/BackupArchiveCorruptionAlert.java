/*
 * Carries one archive corruption report for a source and target pair: when the corruption was
 * found, how many files were removed and how many blocks were bad. It never expires and carries
 * only the WARNING flag. The pair is part of the guid, so reports for different pairs stay
 * separate alerts. The history message is the key "IAlert.BackupArchiveCorruptionAlert", with the
 * date and both counts as arguments.
 */
package com.ixlatra.common.alert;

import java.util.Date;

/**
 * Raised when archive maintenance found and removed corrupt data; sent to the CPC. Each source and
 * target pair has its own guid.
 */
public class BackupArchiveCorruptionAlert extends AbstractAlert {

    private static final long serialVersionUID = 1906343525806431447L;

    public final static String GUID = BackupArchiveCorruptionAlert.class.getName();

    private final long sourceGuid;
    private final long targetGuid;
    private final long detectedTime;
    private final long numFilesRemoved;
    private final long numBadBlocks;

    public BackupArchiveCorruptionAlert(long sourceGuid, long targetGuid, long detectedTime, long numFilesRemoved,
            long numBadBlocks) {
        // Long.MAX_VALUE keeps isExpired false; without DESKTOP_NOTIFICATION no popup bit is set.
        super(Long.MAX_VALUE, Flag.WARNING);
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.detectedTime = detectedTime;
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    @Override
    public String getGuid() {
        // Example: sourceGuid 11 and targetGuid 42 give GUID + "|11|42"; a later report for the
        // same pair gets the same guid.
        return GUID + "|" + sourceGuid + "|" + targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public long getDetectedTime() {
        return detectedTime;
    }

    public long getNumFilesRemoved() {
        return numFilesRemoved;
    }

    public long getNumBadBlocks() {
        return numBadBlocks;
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        // detectedTime is taken as epoch milliseconds for the Date; the two counts are boxed to
        // Long for the message.
        return new Object[] { new Date(detectedTime), numFilesRemoved, numBadBlocks };
    }

    @Override
    public String toString() {
        // Appends the subclass fields after the base fields, which come in their own bracket.
        return super.toString() + "[ sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", detectedTime="
                + detectedTime + ", numFilesRemoved=" + numFilesRemoved + ", numBadBlocks=" + numBadBlocks + " ]";
    }
}
