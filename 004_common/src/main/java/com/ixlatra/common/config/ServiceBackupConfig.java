/*
 * Groups the backup service's settings as public config items. Each item is bound to a config id
 * by annotation, and structured values get a custom XML transformer. The items cover two
 * file-handler logs, bandwidth rates, TCP options, warning and severe thresholds, the run window,
 * hidden-file patterns, backup status tracking, a data-password switch and a nested BackupConfig.
 * toString lists the items for logging but leaves out tcpTrafficClass and tcpNoDelay.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.BackupConfig;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.net.TrafficClass;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

public class ServiceBackupConfig implements IConfigComponent {

    /**
     * Event subclasses for the two thresholds, the two bandwidth rates and the run window; none
     * adds fields of its own.
     */
    static public interface Events {
        public static class MinutesUntilWarningModifiedEvent extends AConfigItemModifiedEvent {}

        public static class MinutesUntilSevereModifiedEvent extends AConfigItemModifiedEvent {}

        public static class HighBandwidthRateModifiedEvent extends AConfigItemModifiedEvent {}

        public static class LowBandwidthRateModifiedEvent extends AConfigItemModifiedEvent {}

        public static class BackupRunWindowModifiedEvent extends AConfigItemModifiedEvent {}
    }

    /**
     * Also used to build the default path "log/backup_files.log" below.
     */
    public static final String BACKUP_FILES_LOG_NAME = "backup_files.log";
    /**
     * The second constructor argument evaluates to 25 × 1024 × 1024 = 26,214,400.
     */
    @ConfigId("backupFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem backupFilesLog = new FileHandlerConfigItem("log/" + BACKUP_FILES_LOG_NAME, 25 * 1024 * 1024,
            2, true);

    /**
     * Also used to build the default path "log/restore_files.log" below.
     */
    public static final String RESTORE_FILES_LOG_NAME = "restore_files.log";
    /**
     * The second constructor argument evaluates to 1024 × 1024 × 1024 = 1,073,741,824, much larger
     * than the backup log's 26,214,400.
     */
    @ConfigId("restoreFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem restoreFilesLog = new FileHandlerConfigItem("log/" + RESTORE_FILES_LOG_NAME,
            1024 * 1024 * 1024, 1, false);

    /**
     * Both rates start at 0 and are stored as Float.
     */
    @ConfigId("highBandwidthRate")
    public ConfigItem<Float> highBandwidthRate = new ConfigItem<Float>(new Float(0));

    @ConfigId("lowBandwidthRate")
    public ConfigItem<Float> lowBandwidthRate = new ConfigItem<Float>(new Float(0));

    /**
     * Starts at TrafficClass.NORMAL.
     */
    @ConfigId("tcpTrafficClass")
    public TrafficClassConfigItem<String> tcpTrafficClass = new TrafficClassConfigItem<String>(TrafficClass.NORMAL);

    @ConfigId("tcpNoDelay")
    public ConfigItem<Boolean> tcpNoDelay = new ConfigItem<Boolean>(true);

    // 3 days in minutes
    @ConfigId("minutesUntilWarning")
    public ConfigItem<Integer> minutesUntilWarning = new ConfigItem<Integer>(4320);

    // 5 days in minutes
    @ConfigId("minutesUntilSevere")
    public ConfigItem<Integer> minutesUntilSevere = new ConfigItem<Integer>(7200);

    /**
     * Defaults to alwaysRun true with the window 01:00 to 06:00, unlike RemoteServiceConfig's run
     * window, which starts with null times. Both use RunWindowXmlTransformer for XML.
     */
    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem(true, "01:00", "06:00");

    /**
     * Hidden files.
     */
    @ConfigId("hiddenFiles")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem hiddenFiles = new PatternListConfigItem();

    /**
     * Starts at CPRule.BackupStatus.SAFE; the sent flag that follows starts at false.
     */
    @ConfigId("backupStatus")
    @ConfigIgnoreDefaults
    public BackupStatusConfigItem<String> backupStatus = new BackupStatusConfigItem<String>(CPRule.BackupStatus.SAFE);

    @ConfigId("backupStatusSent")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> backupStatusSent = new ConfigItem<Boolean>(false);

    @ConfigId("disableDataPassword")
    public ConfigItem<Boolean> disableDataPassword = new ConfigItem<Boolean>(false);

    /**
     * The field is named backup, but its config id is "backupConfig".
     */
    @ConfigId("backupConfig")
    public BackupConfig backup = new BackupConfig();

    @Override
    public String toString() {
        // The items are printed in a fixed order, with disableDataPassword last.
        final StringBuilder b = new StringBuilder();
        b.append("ServiceBackupConfig[");
        b.append("backupFilesLog = ").append(backupFilesLog);
        b.append(", restoreFilesLog = ").append(restoreFilesLog);
        b.append(", highBandwidthRate = ").append(highBandwidthRate);
        b.append(", lowBandwidthRate = ").append(lowBandwidthRate);
        b.append(", minutesUntilWarning = ").append(minutesUntilWarning);
        b.append(", minutesUntilSevere = ").append(minutesUntilSevere);
        b.append(", backupRunWindow = ").append(backupRunWindow);
        b.append(", hiddenFiles = ").append(hiddenFiles);
        b.append(", backupStatus = ").append(backupStatus);
        b.append(", backupStatusSent = ").append(backupStatusSent);
        b.append(", backup = ").append(backup);
        b.append(", disableDataPassword = ").append(disableDataPassword);
        b.append("]");
        return b.toString();
    }
}
