/*
 * Carries a BackupStatsSummary as a sequence of tokens. The constructor flattens fifteen values of
 * the summary into the token array. fromBytes rebuilds a new summary by reading the values back
 * one after another in exactly the same order. The two lists must stay aligned, because each
 * getInt or getLong call takes the next token by position. The backup status crosses the wire as
 * its enum ordinal.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public class BackupStatsSummaryMessage extends TokenMessage implements ITrayMessage, IServiceMessage {
    private static final long serialVersionUID = 2981667630809415775L;

    private BackupStatsSummary stats;

    public BackupStatsSummaryMessage() {
    }

    /**
     * This constructor does not set stats itself.
     */
    public BackupStatsSummaryMessage(String value) {
        super(value);
    }

    public BackupStatsSummaryMessage(BackupStatsSummary bs) {
        super(new Object[] { Integer.valueOf(bs.getActivities()),
                Integer.valueOf(bs.getSendingNumRemainingFilesToBackup()),
                Integer.valueOf(bs.getNumFilesBackedUp()),
                Long.valueOf(bs.getResumeSystemTime()), Integer.valueOf(bs.getBackupStatus().ordinal()),
                Long.valueOf(bs.getReceivingComputer()), Long.valueOf(bs.getSendingComputer()), Long.valueOf(bs.getRestoringFromComputer()),
                Long.valueOf(bs.getSendingSendRateInBytesPerSec()),
                Long.valueOf(bs.getSendingNumRemainingBytesToSend()),
                Long.valueOf(bs.getSendingTotalNumBytes()), Integer.valueOf(bs.getSendingTotalNumFiles()),
                Long.valueOf(bs.getLastBackupTime()), Long.valueOf(bs.getNextScheduledTime()),
                Boolean.valueOf(bs.isSystemBusy()) });
        // Only the sending side keeps the original summary. A received message gets a rebuilt copy
        // from fromBytes.
        this.stats = bs;
    }

    public BackupStatsSummary getStats() {
        return this.stats;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        // When getTokenizer returns null, no summary is built and stats keeps its earlier value.
        if (tokens == null) {
            return;
        }
        stats = new BackupStatsSummary();

        // Activities go through addActivities on the fresh summary, while every other field uses a
        // setter.
        stats.addActivities(getInt(tokens));
        stats.setSendingNumRemainingFilesToBackup(getInt(tokens));
        stats.setNumFilesBackedUp(getInt(tokens));
        stats.setResumeSystemTime(getLong(tokens));
        int statusIndex = getInt(tokens);
        // The ordinal maps back to the enum, so a token of 2 becomes values()[2]. The enum order
        // must match on both sides, and an index past its size throws
        // ArrayIndexOutOfBoundsException.
        stats.setBackupStatus(CPRule.BackupStatus.values()[statusIndex]);
        stats.setReceivingComputer(getLong(tokens));
        stats.setSendingComputer(getLong(tokens));
        stats.setRestoringFromComputer(getLong(tokens));
        stats.setSendingSendRateInBytesPerSec(getLong(tokens));
        stats.setSendingNumRemainingBytesToSend(getLong(tokens));
        stats.setSendingTotalNumBytes(getLong(tokens));
        stats.setSendingTotalNumFiles(getInt(tokens));
        stats.setLastBackupTime(getLong(tokens));
        stats.setNextScheduledTime(getLong(tokens));
        stats.setSystemBusy(getBoolean(tokens));
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
