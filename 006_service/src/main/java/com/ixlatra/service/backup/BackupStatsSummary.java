/*
 * Holds a serializable snapshot of one machine's backup progress: the computers involved, a bit
 * set of current activities, sending totals and remaining work, and the status and schedule times.
 * Scan results fill the totals through setScanStats. setBackupStats fills the remaining counts,
 * the rate and the next scheduled time from a BackupStats. setBackupStats records the sending
 * computer only when the SENDING bit is already set, so callers add activities before passing it
 * backup stats. The activity bits are combined with addActivities and removeActivities, and tested
 * with isActivities (all bits) or isAnyActivities (any bit).
 */
package com.ixlatra.service.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

public class BackupStatsSummary implements Serializable {

    /**
     * Fixed serial version so serialized instances stay readable across builds; changing it makes
     * previously serialized summaries fail to deserialize.
     */
    private static final long serialVersionUID = 1000393294573940606L;

    /**
     * Activity codes are distinct powers of two so several can be ORed into the single activities
     * int; a new code must take an unused bit such as 128.
     */
    public static interface Activity {
        public static final int SENDING = 1;
        public static final int RECEIVING = 2;
        public static final int STARTED = 4;
        public static final int RESTORING_FROM = 8;
        public static final int SCANNING = 16;
        public static final int VALIDATING = 32;
        /**
         * LICENSED is not part of BACKUP below, which evaluates to 1 | 16 | 32 = 49, so LICENSED,
         * RECEIVING, STARTED and RESTORING_FROM do not count toward BACKUP.
         */
        public static final int LICENSED = 64;
        // a master flag that can be used for ANY backup activity
        public static final int BACKUP = SENDING | SCANNING | VALIDATING;
    }

    // ********************************************************************
    // Computers, Users, etc.
    // ********************************************************************
    private long sendingComputer;
    /**
     * Computer identifiers default to 0 until set; sendingComputer is filled by setBackupStats
     * only while SENDING is active, the others only through their setters.
     */
    private long receivingComputer;
    private long restoringFromComputer;
    /**
     * Files backed up so far, copied from BackupStats on each setBackupStats call.
     */
    private int numFilesBackedUp;

    // ********************************************************************
    // Activities
    // ********************************************************************
    private int activities;

    // ********************************************************************
    // Sending stats
    // ********************************************************************
    private long sendingSendRateInBytesPerSec;
    /**
     * The remaining bytes and files include both unsent source data and scheduled data, as summed
     * in setBackupStats, while the two totals come from the last scan through setScanStats.
     */
    private long sendingNumRemainingBytesToSend;
    private int sendingNumRemainingFilesToBackup;
    private int sendingTotalNumFiles;
    private long sendingTotalNumBytes;

    // ********************************************************************
    // General backup summary stats
    // ********************************************************************
    private long resumeSystemTime;
    /**
     * Defaults to WARNING rather than SAFE, so a summary never given a status through
     * setBackupStatus reports a warning.
     */
    private com.ixlatra.common.util.CPRule.BackupStatus backupStatus = com.ixlatra.common.util.CPRule.BackupStatus.WARNING;
    /**
     * -1 marks a time that has not been set; nextScheduledTime is overwritten on every
     * setBackupStats call.
     */
    private long lastBackupTime = -1;
    private long nextScheduledTime = -1;
    private boolean systemBusy;

    // ********************************************************************
    // Getter/Setters
    // ********************************************************************
    /**
     * @param sendingRemainingCount
     *            the sendingRemainingCount to set
     */
    public void setSendingNumRemainingFilesToBackup(int sendingRemainingCount) {
        this.sendingNumRemainingFilesToBackup = sendingRemainingCount;
    }

    /**
     * @return the sendingRemainingCount
     */
    public int getSendingNumRemainingFilesToBackup() {
        return sendingNumRemainingFilesToBackup;
    }

    /**
     * @param pauseDurationInMinutes
     *            the resumeSystemTime to set
     */
    public void setResumeSystemTime(long pauseDurationInMinutes) {
        this.resumeSystemTime = pauseDurationInMinutes;
    }

    /**
     * @return the resumeSystemTime
     */
    public long getResumeSystemTime() {
        return resumeSystemTime;
    }

    /**
     * @param receivingComputer
     *            the receivingComputer to set
     */
    public void setReceivingComputer(long receivingComputer) {
        this.receivingComputer = receivingComputer;
    }

    /**
     * @return the receivingComputer
     */
    public long getReceivingComputer() {
        return receivingComputer;
    }

    /**
     * @return the activites
     */
    public int getActivities() {
        return activities;
    }

    /**
     * @param activity
     *            the activity to add
     */
    public void addActivities(int activity) {
        // ORs the given bits in, so adding a flag already present changes nothing and several
        // flags can be added at once, e.g. SENDING | STARTED gives 5.
        this.activities |= activity;
    }

    /**
     * @param activity
     *            the activity to remove
     */
    public void removeActivities(int activity) {
        // Clears only the given bits: activities 21 with SCANNING (16) removed leaves 5, and
        // removing a flag that is not set leaves the value unchanged.
        this.activities &= ~activity;
    }

    public boolean isActivities(int activity) {
        // True only when every bit of the argument is set: with activities 21 (SENDING, STARTED,
        // SCANNING), isActivities(BACKUP) is false because 21 & 49 = 17, not 49; an argument of 0
        // always returns true.
        return ((this.activities & activity) == activity);
    }

    public boolean isAnyActivities(int activity) {
        // True when at least one bit overlaps: with activities 21, isAnyActivities(BACKUP) is true
        // since 21 & 49 = 17; an argument of 0 always returns false.
        return ((this.activities & activity) > 0);
    }

    /**
     * @param sendingComputer
     *            the sendingComputer to set
     */
    public void setSendingComputer(long sendingComputer) {
        this.sendingComputer = sendingComputer;
    }

    /**
     * @return the sendingComputer
     */
    public long getSendingComputer() {
        return sendingComputer;
    }

    /**
     * @param backedUpCount
     *            the backedUpCount to set
     */
    public void setNumFilesBackedUp(int backedUpCount) {
        this.numFilesBackedUp = backedUpCount;
    }

    /**
     * @return the backedUpCount
     */
    public int getNumFilesBackedUp() {
        return numFilesBackedUp;
    }

    public boolean isFullBackup() {
        // Counts as full when the remaining file count is 0 or below; that count is 0 until
        // setBackupStats fills it, so a fresh summary also reports full.
        return getSendingNumRemainingFilesToBackup() < 1;
    }

    /**
     * @param restoringFromComputer
     *            the restoringFromComputer to set
     */
    public void setRestoringFromComputer(long restoringFromComputer) {
        this.restoringFromComputer = restoringFromComputer;
    }

    /**
     * @return the restoringFromComputer
     */
    public long getRestoringFromComputer() {
        return restoringFromComputer;
    }

    /**
     * @param backupStatus
     *            the backupStatus to set
     */
    public void setBackupStatus(com.ixlatra.common.util.CPRule.BackupStatus backupStatus) {
        this.backupStatus = backupStatus;
    }

    /**
     * @return the backupStatus
     */
    public com.ixlatra.common.util.CPRule.BackupStatus getBackupStatus() {
        return backupStatus;
    }

    /**
     * @param lastBackupTime
     *            the lastBackupTime to set
     */
    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    /**
     * @return the lastBackupTime
     */
    public long getLastBackupTime() {
        return lastBackupTime;
    }

    /**
     * @param nextScheduledTime
     *            the nextScheduledTime to set
     */
    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    /**
     * @return the nextScheduledTime
     */
    public long getNextScheduledTime() {
        return nextScheduledTime;
    }

    /**
     * @param sendingRateInBytesPerSecond
     *            the sendingSendRateInBytesPerSec to set
     */
    public void setSendingSendRateInBytesPerSec(long sendingRateInBytesPerSecond) {
        this.sendingSendRateInBytesPerSec = sendingRateInBytesPerSecond;
    }

    /**
     * @return the sendingSendRateInBytesPerSec
     */
    public long getSendingSendRateInBytesPerSec() {
        return sendingSendRateInBytesPerSec;
    }

    /**
     * @return the sendingRemainingBytes
     */
    public long getSendingNumRemainingBytesToSend() {
        return sendingNumRemainingBytesToSend;
    }

    /**
     * @param sendingRemainingBytes
     *            the sendingRemainingBytes to set
     */
    public void setSendingNumRemainingBytesToSend(long sendingRemainingBytes) {
        this.sendingNumRemainingBytesToSend = sendingRemainingBytes;
    }

    /**
     * @return the sendingTotalNumBytes
     */
    public long getSendingTotalNumBytes() {
        return sendingTotalNumBytes;
    }

    /**
     * @param sendingTotalBytes
     *            the sendingTotalBytes to set
     */
    public void setSendingTotalNumBytes(long sendingTotalBytes) {
        this.sendingTotalNumBytes = sendingTotalBytes;
    }

    /**
     * @return the sendingTotalNumFiles
     */
    public int getSendingTotalNumFiles() {
        return sendingTotalNumFiles;
    }

    /**
     * @param sendingTotalCount
     *            the sendingTotalCount to set
     */
    public void setSendingTotalNumFiles(int sendingTotalCount) {
        this.sendingTotalNumFiles = sendingTotalCount;
    }

    /**
     * Update the <code>BackupStatsSummary</code> with new scan stats.
     *
     * @param stats
     */
    public void setScanStats(ScanStats stats) {
        // Only the totals are taken from the scan; the remaining counts are left for
        // setBackupStats to update.
        this.setSendingTotalNumBytes(stats.getTotalSize());
        this.setSendingTotalNumFiles(stats.getTotalFiles());
    }

    /**
     * @return the systemBusy
     */
    public boolean isSystemBusy() {
        return systemBusy;
    }

    /**
     * @param systemBusy
     *            the systemBusy to set
     */
    public void setSystemBusy(boolean systemBusy) {
        this.systemBusy = systemBusy;
    }

    /**
     * Update the <code>BackupStatsSummary</code> with new backup stats.
     *
     * @param backupStats
     * @param license
     */
    public void setBackupStats(BackupStats backupStats, ILicense license) {
        // *******************************************
        // Sending device should only be set
        // when we are actually sending data.
        // *******************************************
        if (isActivities(Activity.SENDING)) {
            // Tested against the current activities, so addActivities(SENDING) must happen before
            // this call for the target to be recorded; otherwise the earlier sendingComputer value
            // stays.
            this.setSendingComputer(backupStats.getTargetId());
        }
        this.setNumFilesBackedUp(backupStats.getNumFilesBackedUp());
        // Remaining work is the source bytes still to send plus the bytes already scheduled, e.g.
        // 100 remaining + 50 scheduled gives 150; the file count below is summed the same way.
        long todoSize = backupStats.getNumRemainingSourceBytes() + backupStats.getNumScheduledBytes();
        this.setSendingNumRemainingBytesToSend(todoSize);

        int todoFileCount = backupStats.getNumRemainingFilesToBackup() + backupStats.getNumScheduledFiles();

        this.setSendingNumRemainingFilesToBackup(todoFileCount);
        // The session rate is cast to long, dropping any fraction, e.g. 1234.9 bytes/s becomes
        // 1234.
        this.setSendingSendRateInBytesPerSec((long) backupStats.getSessionCompletedRateInBytesPerSec());

        // Figure out what the next scheduled time is going to be.
        long nextBackupTime = com.ixlatra.common.util.CPRule.getNextBackup(backupStats, license);
        // The next backup time is computed by CPRule from these stats and the license, and it
        // replaces any earlier value.
        this.setNextScheduledTime(nextBackupTime);
    }

    @Override
    public String toString() {
        // Lists every field after the short class name and hash code, e.g. BackupStatsSummary@123[
        // backupStatus=..., ... ], with activities printed as the raw int.
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass()));
        buffer.append("@").append(this.hashCode());
        buffer.append("[ ");
        buffer.append("backupStatus=").append(backupStatus);
        buffer.append(", activities=").append(activities);
        buffer.append(", numFilesBackedUp=").append(numFilesBackedUp);
        buffer.append(", lastBackupTime=").append(lastBackupTime);
        buffer.append(", resumeSystemTime=").append(resumeSystemTime);
        buffer.append(", receivingComputer=").append(receivingComputer);
        buffer.append(", restoringFromComputer=").append(restoringFromComputer);
        buffer.append(", sendingComputer=").append(sendingComputer);
        buffer.append(", sendingSendRateInBytesPerSec=").append(sendingSendRateInBytesPerSec);
        buffer.append(", sendingNumRemainingBytesToSend=").append(sendingNumRemainingBytesToSend);
        buffer.append(", sendingNumRemainingFilesToBackup=").append(sendingNumRemainingFilesToBackup);
        buffer.append(", sendingTotalNumBytes=").append(sendingTotalNumBytes);
        buffer.append(", sendingTotalNumFiles=").append(sendingTotalNumFiles);
        buffer.append(", systemBusy=").append(systemBusy);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Prints each flag value, then tests a summary holding SENDING | STARTED | SCANNING (21); both
     * isAnyActivities checks print true, and the repeated activities lines show that the queries
     * leave the value at 21.
     */
    public static void main(String[] args) {
        System.out.println("SENDING       =" + Activity.SENDING); // =1;
        System.out.println("RECEIVING     =" + Activity.RECEIVING); // =2;
        System.out.println("STARTED       =" + Activity.STARTED); // =4;
        System.out.println("RESTORING_FROM=" + Activity.RESTORING_FROM); // =8;
        System.out.println("SCANNING      =" + Activity.SCANNING); // =16;
        System.out.println("VALIDATING    =" + Activity.VALIDATING); // =32;
        System.out.println("BACKUP        =" + Activity.BACKUP); // =49
        BackupStatsSummary stats = new BackupStatsSummary();
        stats.addActivities(Activity.SENDING | Activity.STARTED | Activity.SCANNING);
        System.out.println("activites=" + stats.getActivities());
        System.out.println("isAny(SCANNING)=" + stats.isAnyActivities(Activity.SCANNING));
        System.out.println("activites=" + stats.getActivities());
        System.out.println("isAny(SENDING)=" + stats.isAnyActivities(Activity.SENDING));
        System.out.println("activites=" + stats.getActivities());
    }

}
