package com.renrilin.service.backup;

import com.renrilin.io.path.PathSet;

import java.util.Collections;
import java.util.Map;

/**
 * The backup sets of this computer: what is backed up and where to.
 */
public class BackupSets {

    private final Map<String, BackupSet> backupSets;

    public BackupSets(Map<String, BackupSet> backupSets) {
        this.backupSets = Collections.unmodifiableMap(backupSets);
    }

    /**
     * @return the sets by name
     */
    public Map<String, BackupSet> getBackupSets() {
        return backupSets;
    }

    public static class BackupSet {
        private final String name;
        private final BackupPaths backupPaths;
        private final Map<Long, Destination> destinations;

        public BackupSet(String name, PathSet pathSet, Map<Long, Destination> destinations) {
            this.name = name;
            this.backupPaths = new BackupPaths(pathSet);
            this.destinations = Collections.unmodifiableMap(destinations);
        }

        public String getName() {
            return name;
        }

        public BackupPaths getBackupPaths() {
            return backupPaths;
        }

        /**
         * @return the destinations by computer GUID, in the order they were chosen
         */
        public Map<Long, Destination> getDestinations() {
            return destinations;
        }
    }

    public static class BackupPaths {
        private final PathSet combinedAgentPathSet;

        BackupPaths(PathSet combinedAgentPathSet) {
            this.combinedAgentPathSet = combinedAgentPathSet;
        }

        /**
         * @return the selected and excluded paths of the set on this computer
         */
        public PathSet getCombinedAgentPathSet() {
            return combinedAgentPathSet;
        }
    }

    public static class Destination {
        private final long id;
        private final String name;

        public Destination(long id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * @return the GUID of the destination computer
         */
        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
