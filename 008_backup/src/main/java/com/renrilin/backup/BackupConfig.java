package com.renrilin.backup;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;

public class BackupConfig implements IConfigComponent {

    private final IListener listener = new Listener(this);

    @ConfigId("cachePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> cachePath = new ConfigItem<String>("cache");

    @ConfigId("manifestPath")
    @ConfigIgnoreDefaults
    public ConfigItem<String> manifestPath = new ConfigItem<String>("manifest");

    @ConfigId("softDeleteOfFiles")
    public ConfigItem<Boolean> softDeleteOfFiles = new ConfigItem<Boolean>(false);

    /**
     * 32 * 1024 = 32768. This sits between the 8192 minimumBlockSize and the 131072
     * largeFileBlockSize below.
     */
    @ConfigId("blockSize")
    public ConfigItem<Integer> blockSize = new ConfigItem<Integer>(32 * 1024);

    /**
     * The block size used for large files.
     */
    @ConfigId("largeFileBlockSize")
    public ConfigItem<Integer> largeFileBlockSize = new ConfigItem<Integer>(1024 * 128);

    /**
     * The minimum size of a block for dynamic block sizing feature to work.
     */
    @ConfigId("minimumBlockSize")
    public ConfigItem<Integer> minimumBlockSize = new ConfigItem<Integer>(1024 * 8);

    /**
     * The number of different block sizes to use for dynamic block sizing feature.
     */
    @ConfigId("numberOfBlockSizes")
    public ConfigItem<Integer> numberOfBlockSizes = new ConfigItem<Integer>(3);

    /**
     * Keep all versions
     */
    @ConfigId("unlimitedVersions")
    public ConfigItem<Boolean> unlimitedVersions = new ConfigItem<Boolean>(true);

    /**
     * The maximum number of versions to keep
     */
    @ConfigId("maxVersions")
    public ConfigItem<Integer> maxVersions = new ConfigItem<Integer>(5);

    /**
     * One of four retention items, with unlimitedVersions, maxVersions and keepDeletedMinutes. All
     * four raise RetentionPolicyModifiedEvent for listeners added through
     * listenForRetentionPolicyChanges.
     */
    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(true);

    /**
     * The oldest archive version, in minutes, to keep when a file is deleted.
     */
    @ConfigId("keepDeletedMinutes")
    // 10080 min = 7 days
    public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(60 * 24 * 7);

    /**
     * The interval between scans, in milliseconds.
     */
    @ConfigId("scanInterval")
    // 86400000 ms = 1 day
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(1000L * 60L * 60L * 24L);

    /**
     * The interval between maintenances, in milliseconds.
     */
    @ConfigId("maintenanceInterval")
    // 604800000 ms = 7 days
    public ConfigItem<Long> maintenanceInterval = new ConfigItem<Long>(1000L * 60L * 60L * 24L * 7L);

    /**
     * The interval between verifications, in milliseconds.
     */
    @Deprecated
    @ConfigId("verifyInterval")
    // 604800000 = 7 days
    public ConfigItem<Long> verifyInterval = new ConfigItem<Long>(1000L * 60L * 60L * 24L * 7L);

    /**
     * The stored key is "confirmBlocksEnabled", not the field name. Renaming either side changes
     * which stored value this item reads.
     */
    @ConfigId("confirmBlocksEnabled")
    public ConfigItem<Boolean> verifyBlocksEnabled = new ConfigItem<Boolean>(true);

    /**
     * The key "verifyBlocksEnabled" belongs to checksumBlocksEnabled, not to the
     * verifyBlocksEnabled field above. Keep the two pairings as they are when editing.
     */
    @ConfigId("verifyBlocksEnabled")
    public ConfigItem<Boolean> checksumBlocksEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("reduceEnabled")
    public ConfigItem<Boolean> reduceEnabled = new ConfigItem<Boolean>(true);

    /**
     * The percentage of items in a trash file that must be unused before the file is considered
     * "scrap".
     */
    @ConfigId("scrapPercentAllowed")
    public ConfigItem<Integer> scrapPercentAllowed = new ConfigItem<Integer>(10);

    /**
     * Whether to watch for file changes.
     */
    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

    /**
     * Whether to backup open files.
     */
    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

    /**
     * The watcherNoActivityInterval in milliseconds. If no activity has been detected on any of the
     * watched paths within this interval, the watchers will be reseeded.
     */
    @ConfigId("watcherNoActivityInterval")
    public ConfigItem<Long> watcherNoActivityInterval = new ConfigItem<Long>(15 * 60 * 1000L);

    /**
     * The numBackupWorkers is the number of Worker threads available to perform actual backup
     * operations.
     */
    @ConfigId("numBackupWorkers")
    public ConfigItem<Integer> numBackupWorkers = new ConfigItem<Integer>(4);

    /**
     * The numReplaceWorkers is the number of Worker threads available to perform replace
     * operations.
     */
    @ConfigId("numReplaceWorkers")
    public ConfigItem<Integer> numReplaceWorkers = new ConfigItem<Integer>(2);

    /**
     * The time at which scans/maintenance occur.
     */
    @ConfigId("scanTime")
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

    /**
     * Where the Handler conf file is located
     */
    @ConfigId("handlerFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> handlerFile = new ConfigItem<String>("conf/default.handlers");

    /**
     * The rate of backup while idle.
     */
    @ConfigId("idleThrottleRate")
    public ConfigItem<Integer> idleThrottleRate = new ConfigItem<Integer>(80);

    /**
     * The rate of backup while active.
     */
    @ConfigId("activeThrottleRate")
    public ConfigItem<Integer> activeThrottleRate = new ConfigItem<Integer>(20);

    /**
     * Do we de-duplicate data for this set.
     */
    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication = new DataDeDuplicationConfigItem<String>(DataDeDuplication.AUTOMATIC);

    /**
     * Do we compress data for this set.
     */
    @ConfigId("compression")
    public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);

    /**
     * Do we encrypt data for this set.
     */
    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

    /**
     * Checksum incoming backup data
     */
    @ConfigId("checksumIncomingBackupData")
    public ConfigItem<Boolean> checksumIncomingBackupData = new ConfigItem<Boolean>(false);

    /**
     * Block Archive maximum size
     */
    @ConfigId("blockArchiveDataFileSize")
    public ConfigItem<Long> blockArchiveDataFileSize = new ConfigItem<Long>(1024L * 1024L * 1024L * 4L - 52428800L);

    /**
     * Whether to force file channels to disk when they are closed.
     */
    @ConfigId("forceFileChannelDuringClose")
    @ConfigSystem("com.renrilin.io.forceFileChannelDuringClose")
    public ConfigItem<Boolean> forceFileChannelDuringClose = new ConfigItem<Boolean>(Boolean.FALSE);

    // backup paths
    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    /**
     * Marker event types with no state. The class itself tells a subscriber which setting changed,
     * so each one must stay a distinct class.
     */
    public interface Events {

        public class ManifestPathModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class UnlimitedVersionsModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class MaxVersionsModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class KeepDeletedModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class KeepDeletedMinutesModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class ScanModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class VerifyIntervalModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class WatchFilesModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class WatcherNoActivityIntervalModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class IdleThrottleRateModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        public class ActiveThrottleRateModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

        /**
         * Shared by all four retention items, so a subscriber cannot tell which one changed and
         * should reread all of them.
         */
        public class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent {
            // Empty by design
        }

    }

    /**
     * Pattern for scanTime values, with 24-hour time and two-digit fields. It matches the output
     * of getTimeFormat and the "03:00" default.
     */
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * Attaches the same listener to each retention item under one event type. A new retention
     * setting must be added here and in stopListeningForRetentionPolicyChanges.
     */
    public void listenForRetentionPolicyChanges(IListener listener) {
        unlimitedVersions.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        maxVersions.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
    }

    /**
     * Must name the same four items as listenForRetentionPolicyChanges, or the listener stays
     * attached to any item left out.
     */
    public void stopListeningForRetentionPolicyChanges(IListener listener) {
        unlimitedVersions.removeListener(listener);
        maxVersions.removeListener(listener);
        keepDeleted.removeListener(listener);
        keepDeletedMinutes.removeListener(listener);
    }

    /**
     * Zero-pads each value to two digits, so (3, 0) gives "03:00". There is no range check: (25,
     * 75) gives "25:75", and values of 100 or more print three digits.
     */
    public static String getTimeFormat(int hours, int minutes) {
        return String.format("%02d:%02d", hours, minutes);
    }

    @Override
    public String toString() {

        // backupPaths is printed first, and the remaining fields follow their declaration order.
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupConfig[");
        buffer.append("backupPaths = ").append(this.backupPaths);
        buffer.append(", cachePath = ").append(this.cachePath);
        buffer.append(", manifestPath = ").append(this.manifestPath);
        buffer.append(", softDeleteOfFiles = ").append(this.softDeleteOfFiles);
        buffer.append(", blockSize = ").append(this.blockSize);
        buffer.append(", largeFileBlockSize = ").append(this.largeFileBlockSize);
        buffer.append(", minimumBlockSize = ").append(this.minimumBlockSize);
        buffer.append(", numberOfBlockSizes = ").append(this.numberOfBlockSizes);
        buffer.append(", unlimitedVersions = ").append(this.unlimitedVersions);
        buffer.append(", maxVersions = ").append(this.maxVersions);
        buffer.append(", keepDeleted = ").append(this.keepDeleted);
        buffer.append(", keepDeletedMinutes = ").append(this.keepDeletedMinutes);
        buffer.append(", scanInterval = ").append(this.scanInterval);
        buffer.append(", maintenanceInterval = ").append(this.maintenanceInterval);
        buffer.append(", verifyBlocksEnabled = ").append(this.verifyBlocksEnabled);
        buffer.append(", checksumBlocksEnabled = ").append(this.checksumBlocksEnabled);
        buffer.append(", reduceEnabled = ").append(this.reduceEnabled);
        buffer.append(", watchFiles = ").append(this.watchFiles);
        buffer.append(", watcherNoActivityInterval = ").append(this.watcherNoActivityInterval);
        buffer.append(", numBackupWorkers = ").append(this.numBackupWorkers);
        buffer.append(", numReplaceWorkers = ").append(this.numReplaceWorkers);
        buffer.append(", scanTime = ").append(this.scanTime);
        buffer.append(", handlerFile = ").append(this.handlerFile);
        buffer.append(", idleThrottleRate = ").append(this.idleThrottleRate);
        buffer.append(", activeThrottleRate = ").append(this.activeThrottleRate);
        buffer.append(", dataDeDuplication = ").append(this.dataDeDuplication);
        buffer.append(", compression = ").append(this.compression);
        buffer.append(", encryptionEnabled = ").append(this.encryptionEnabled);
        buffer.append(", checksumIncomingBackupData = ").append(this.checksumIncomingBackupData);
        buffer.append(", blockArchiveDataFileSize = ").append(this.blockArchiveDataFileSize);
        buffer.append(", forceFileChannelDuringClose = ").append(this.forceFileChannelDuringClose);
        buffer.append("]");
        return buffer.toString();
    }

}
