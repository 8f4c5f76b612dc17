/*
 * Tracks backup statistics per computer guid. Each guid holds a pair of BackupStatsModel objects,
 * one for that computer as backup target and one for it as backup source, created on first
 * request. Two further lists record the guids being sent to and received from. setBackupStats
 * routes incoming BackupStats to the target or source model and drops the guid from the matching
 * list once that computer is disconnected or the backup has stopped. cleanup prunes guids that the
 * computer list no longer knows from all three structures and unregisters the dropped models from
 * the notify poller.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.renrilin.backup.save.BackupStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackupStatsCollection {

    /**
     * addTarget does not check for duplicates, so a guid can appear more than once, and
     * removeTarget removes only one occurrence.
     */
    private final List<Long> sendingBackupTo = Collections.synchronizedList(new ArrayList<Long>());

    private final List<Long> receivingBackupFrom = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * A synchronized wrapper, but compound get-then-put steps and iteration still lock on it
     * explicitly.
     */
    private final Map<Long, ComputerBackupStats> computerBackupStats = Collections.synchronizedMap(new HashMap<Long, ComputerBackupStats>());

    private static BackupStatsCollection self;

    public static BackupStatsCollection getInstance() {
        assert self != null : "Unable to get " + BackupStatsCollection.class.getSimpleName() + ", instance not created yet.";
        return self;
    }

    /**
     * Each construction replaces the instance that getInstance returns.
     */
    public BackupStatsCollection() {
        self = this;
    }

    public void addTarget(long guid) {
        sendingBackupTo.add(guid);
    }

    /**
     * The long argument boxes to Long, so this calls List.remove(Object), not remove(int). It
     * removes the first equal guid and returns false if there is none.
     */
    public boolean removeTarget(long targetId) {
        return sendingBackupTo.remove(targetId);
    }

    /**
     * Iterating a synchronizedList requires holding its lock, so the copy is taken inside it, and
     * callers get a snapshot.
     */
    public List<Long> getSendingTargets() {
        synchronized (sendingBackupTo) {
            return new ArrayList<Long>(sendingBackupTo);
        }
    }

    public void addSource(long guid) {
        receivingBackupFrom.add(guid);
    }

    public boolean removeSource(long sourceId) {
        return receivingBackupFrom.remove(sourceId);
    }

    public List<Long> getReceivingSources() {
        synchronized (receivingBackupFrom) {
            return new ArrayList<Long>(receivingBackupFrom);
        }
    }

    /**
     * A guid is dropped wherever computers.getComputer returns null for it. Removal goes through
     * each iterator so the loops do not throw ConcurrentModificationException. The three locks are
     * taken one after another, never together.
     */
    public void cleanup(ComputerListModel computers, ModelNotifyPoller modelNotifyPoller) {
        synchronized (computerBackupStats) {
            Iterator<Long> iter = computerBackupStats.keySet().iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                ComputerModel cm = computers.getComputer(guid);
                if (cm == null) {
                    ComputerBackupStats stats = computerBackupStats.get(guid);
                    // Both models of a pruned entry are unregistered from the poller before the
                    // map entry is removed.
                    modelNotifyPoller.remove(stats.getSourceBackupStats());
                    modelNotifyPoller.remove(stats.getTargetBackupStats());
                    iter.remove();
                }
            }
        }

        synchronized (sendingBackupTo) {
            Iterator<Long> iter = sendingBackupTo.iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                ComputerModel cm = computers.getComputer(guid);
                if (cm == null) {
                    iter.remove();
                }
            }
        }
        synchronized (receivingBackupFrom) {
            Iterator<Long> iter = receivingBackupFrom.iterator();
            while (iter.hasNext()) {
                long guid = iter.next();
                ComputerModel cm = computers.getComputer(guid);
                if (cm == null) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Get-or-create happens under the map lock, so two callers cannot create two pairs for one
     * guid. Every lookup therefore leaves an entry behind.
     */
    public BackupStatsModel getTargetBackupStats(long guid) {
        synchronized (computerBackupStats) {
            ComputerBackupStats bs = computerBackupStats.get(guid);
            if (bs == null) {
                bs = new ComputerBackupStats(guid);
                computerBackupStats.put(guid, bs);
            }
            return bs.getTargetBackupStats();
        }
    }

    /**
     * Returns the first guid whose target model is selected for backup, or -1 when none is. With
     * several selected, the winner follows HashMap iteration order, which is unspecified.
     */
    public long getSelectedForBackup() {
        synchronized (computerBackupStats) {
            for (long guid : computerBackupStats.keySet()) {
                ComputerBackupStats bs = computerBackupStats.get(guid);
                if (bs.getTargetBackupStats().isSelectedForBackup()) {
                    return guid;
                }
            }
            return -1;
        }
    }

    public boolean isSelectedForBackup() {
        return (getSelectedForBackup() > -1) ? true : false;
    }

    public BackupStatsModel getSourceBackupStats(long guid) {
        synchronized (computerBackupStats) {
            ComputerBackupStats bs = computerBackupStats.get(guid);
            if (bs == null) {
                bs = new ComputerBackupStats(guid);
                computerBackupStats.put(guid, bs);
            }
            return bs.getSourceBackupStats();
        }
    }

    /**
     * The stats are stored even for a computer the list does not know, but list removal happens
     * only when its ComputerModel exists. For example, target stats for a connected computer that
     * is no longer selected update that target's model and remove its guid from sendingBackupTo.
     */
    public void setBackupStats(BackupStats backupStats, ComputerListModel computers) {
        if (backupStats.isBackupTarget()) {
            ComputerModel cm = computers.getComputer(backupStats.getTargetId());
            BackupStatsModel bs = getTargetBackupStats(backupStats.getTargetId());
            bs.setStats(backupStats);
            if (cm != null) {
                if (!cm.isConnected() || !backupStats.isSelectedForBackup()) {
                    // if backup target isn't connected, or we're not selected for backup anymore
                    removeTarget(backupStats.getTargetId());
                }
            }
        } else {
            // In every other case the stats are filed under their source id.
            ComputerModel cm = computers.getComputer(backupStats.getSourceId());
            BackupStatsModel bs = getSourceBackupStats(backupStats.getSourceId());
            bs.setStats(backupStats);
            if (cm != null) {
                if (!cm.isConnected() || !backupStats.isBackingUp()) {
                    // if backup source isn't connected, or we're not backing up anymore
                    removeSource(backupStats.getSourceId());
                }
            }
        }
    }

    /**
     * Pairs both directions for one guid. The boolean passed to BackupStatsModel marks the source
     * side.
     */
    private static class ComputerBackupStats {

        private final BackupStatsModel targetBackupStats;

        private final BackupStatsModel sourceBackupStats;

        public ComputerBackupStats(long guid) {
            targetBackupStats = new BackupStatsModel(guid, false);
            sourceBackupStats = new BackupStatsModel(guid, true);
        }

        public BackupStatsModel getTargetBackupStats() {
            return targetBackupStats;
        }

        public BackupStatsModel getSourceBackupStats() {
            return sourceBackupStats;
        }
    }

}
