/*
 * Holds the service's top-level configuration: plain settings such as log handlers, idle delay and
 * the listening location, plus nested component configs for UI, peers, backup, social network and
 * migration, each keyed by its @ConfigId. load() first lets the parent read stored values. It then
 * turns the backup cache and manifest paths into absolute directories, moves log patterns to macOS
 * log folders, tags the backup path set with the running OS and adds the application directory to
 * the backup's system excludes. Finally it saves so these derived values persist. save(boolean)
 * can move configDate forward by one millisecond before writing, and main runs configureLogFile on
 * sample patterns.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers getConfigId() with "service"; getConfPath(), getName() and the base load/save are
 * inherited from AppConfig.
 */
public class ServiceConfig extends AppConfig {
    private static final Logger log = Logger.getLogger(ServiceConfig.class.getName());
    /**
     * Returned by getVersion() and printed first by toString().
     */
    private static final long VERSION = 1L;

    public static final String SERVICE_LOG_NAME = "service.log";
    public static final String HISTORY_LOG_NAME = "history.log";
    /**
     * Evaluates to "service.log.0", the same ".0"-suffixed form that main creates in its test
     * directory.
     */
    public static final String DEFAULT_LOG = SERVICE_LOG_NAME + ".0";

    /**
     * Starts null. load() sets it to epoch 0 when the parent load returns true and it is still
     * null, and incrementConfigDate only advances a non-null value.
     */
    @ConfigId("configDate")
    public ConfigItem<Date> configDate = new ConfigItem<Date>();
    @ConfigId("logPropertiesFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> logPropertiesFile = new ConfigItem<String>("conf/my.log.properties");
    /**
     * 25 << 20 is 26214400. On macOS, load() rewrites this pattern from log/ to a fixed
     * /Library/Logs subfolder through osSpecificFileName.
     */
    @ConfigId("serviceLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem serviceLog = new FileHandlerConfigItem("log/service.log", 25 << 20, 2, true);
    @ConfigId("serviceErrorInterval")
    public ConfigItem<Long> serviceErrorInterval = new ConfigItem<Long>(3600000L);
    /**
     * 512 << 10 is 524288. On macOS it is moved the same way as serviceLog.
     */
    @ConfigId("historyLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem historyLog = new FileHandlerConfigItem("log/history.log", 512 << 10, 1, true);
    @ConfigId("userIdleDelay")
    public ConfigItem<Long> userIdleDelay = new ConfigItem<Long>(900000L);
    @ConfigId("channelPartner")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> channelPartner = new ConfigItem<Boolean>(Boolean.FALSE);
    @ConfigId("systrayOnStartup")
    public ConfigItem<Boolean> systrayOnStartup = new ConfigItem<Boolean>(Boolean.TRUE);
    @ConfigId("location")
    @ConfigIgnoreDefaults
    public ConfigItem<String> location = new ConfigItem<String>("0.0.0.0:4242");
    @ConfigId("helpNovice")
    public HelpNoviceConfigItem<String> helpNovice = new HelpNoviceConfigItem<String>();
    @ConfigId("licenseFile")
    @ConfigDev
    @ConfigIgnoreDefaults
    public ConfigItem<String> licenseFile = new ConfigItem<String>();
    @ConfigId("userHome")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> userHome = new ConfigItem<String>();

    @ConfigId("serviceUIConfig")
    public ServiceUIConfig serviceUI = new ServiceUIConfig();
    /**
     * load() reads servicePeer.lastKnownVersion to decide whether this is a new install.
     */
    @ConfigId("servicePeerConfig")
    public ServicePeerConfig servicePeer = new ServicePeerConfig();
    /**
     * load() rewrites serviceBackup's cache and manifest paths, both of its file logs, the OS of
     * its backup path set and its system excludes.
     */
    @ConfigId("serviceBackupConfig")
    public ServiceBackupConfig serviceBackup = new ServiceBackupConfig();
    @ConfigId("socialNetworkConfig")
    public SocialNetworkConfig socialNetwork = new SocialNetworkConfig();
    @ConfigId("migrationConfig")
    public MigrationConfig migrationConfig = new MigrationConfig();

    public ServiceConfig() {}

    /**
     * Hands the XML file to AppConfig, whose load() this class extends.
     */
    public ServiceConfig(final File configXmlFile) {
        super(configXmlFile);
    }

    public long getVersion() {
        return VERSION;
    }

    @Override
    public String getConfigId() {
        return "service";
    }

    /**
     * Parses the stored text into a new Location on every call, so nothing is cached and a changed
     * value shows up on the next call.
     */
    public ILocation getLocation() {
        return new Location(this.location.getValue());
    }

    /**
     * The three location getters share one scheme, confPath + "/" + name + suffix. With confPath
     * "conf" and name "svc" they give "conf/svc.model", "conf/svc.key" and "conf/svc.copier".
     */
    public String getServiceModelLocation() {
        return getConfPath() + "/" + getName() + ".model";
    }

    public String getSecurityKeyLocation() {
        return getConfPath() + "/" + getName() + ".key";
    }

    public String getFileCopierLocation() {
        return getConfPath() + "/" + getName() + ".copier";
    }

    /**
     * Moves configDate forward by incrementAmount milliseconds. A null date stays null, so the
     * date must be set first, for example by load(). save(true) calls this with 1.
     */
    public void incrementConfigDate(final int incrementAmount) {
        final Date confDate = this.configDate.getValue();
        if (confDate != null) {
            this.configDate.setValue(new Date(confDate.getTime() + incrementAmount));
        }
    }

    /**
     * Returns the parent's load result unchanged. Because the steps after it rewrite paths and
     * then save, calling load also writes the config file.
     */
    @Override
    public boolean load() throws Exception {
        final boolean errorLoadingMyConfig = super.load();
        // A true result with no configDate sets the date to epoch 0 (new Date(0)), so that, as the
        // log line says, the config is fetched from the server.
        if (errorLoadingMyConfig && this.configDate.getValue() == null) {
            log.warning("ERROR LOADING MY CONFIG, SETTING CONFIG DATE TO GET CONFIG FROM SERVER!");
            this.configDate.setValue(new Date(0));
        }

        // only need to update cachePath and manifestPath if unmodified
        final boolean newInstall = servicePeer.lastKnownVersion.getValue() == null; // any new install will have no lastKnownVersion
        log.info("Loading ServiceConfig - newInstall=" + newInstall + ", " + this);

        String cachePath = serviceBackup.backup.cachePath.getValue();
        // Only the untouched default "cache" on a new macOS install is swapped for a fixed
        // /Library/Caches folder. A path the user set is kept.
        if (newInstall && cachePath.equals("cache")) {
            if (SystemProperties.isOs(Os.Macintosh)) {
                log.info("Configuring cache to /Library/Caches/LorbeTec");
                cachePath = "/Library/Caches/LorbeTec";
            }
        }
        // A relative path resolves against the working directory. For example, "cache" with
        // working directory /opt/app becomes /opt/app/cache, which is created and stored back, so
        // later reads see the absolute path.
        File cache = new File(cachePath);
        cache = cache.getAbsoluteFile();
        FileUtility.mkdirs(cache);
        serviceBackup.backup.cachePath.setValue(cache.getAbsolutePath());

        String manifestPath = serviceBackup.backup.manifestPath.getValue();
        if (newInstall && manifestPath.equals("manifest")) {
            if (SystemProperties.isOs(Os.Macintosh)) {
                log.info("Configuring manifest to /Library/Application Support/LorbeTec/backupArchives");
                manifestPath = "/Library/Application Support/LorbeTec/backupArchives";
            }
        }
        File manifest = new File(manifestPath);
        manifest = manifest.getAbsoluteFile();
        // The stored manifest path always ends in "/". For example, "manifest" under /opt/app is
        // stored as "/opt/app/manifest/".
        final String absPath = manifest.getAbsolutePath() + "/";
        // On macOS, a manifest directory under /Volumes/, where mounted volumes appear, is not
        // created unless running in the dev environment. On other systems the directory is always
        // created.
        if ((!SystemProperties.isOs(Os.Macintosh)) || (!absPath.contains("/Volumes/")) || SystemProperties.isDevEnv()) {
            FileUtility.mkdirs(manifest);
        }
        this.serviceBackup.backup.manifestPath.setValue(absPath);

        // handle known OS specific locations
        osSpecificFileName(this.serviceLog, SERVICE_LOG_NAME);
        // Like the serviceLog call above, each of these calls changes a pattern only on macOS.
        osSpecificFileName(this.historyLog, HISTORY_LOG_NAME);
        osSpecificFileName(this.serviceBackup.backupFilesLog, "backup_files.log");
        osSpecificFileName(this.serviceBackup.restoreFilesLog, "restore_files.log");

        // Set the OS for the system backup PathSet
        this.serviceBackup.backup.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());

        // Unless a dev environment is specified, the parent of the conf directory counts as the
        // application directory. It is added to the backup's system excludes as
        // FileUtility.getSafePath(appDir) + "/". For example, conf path /opt/app/conf gives the
        // pattern for /opt/app/.
        if (!SystemProperties.isDevEnvSpecified()) {
            final File confPath = new File(getConfPath());
            final File appDir = confPath.getParentFile();
            // A single-segment relative conf path such as "conf" has no parent, so no exclude is
            // added.
            if (appDir != null) {
                final String appPathRegex = FileUtility.getSafePath(appDir) + "/";
                this.serviceBackup.backup.backupPaths.systemExcludes.addPattern(appPathRegex);
            }
        }

        // A lastModified of 0 or 1 is treated as never set and replaced with the current time.
        if (this.serviceBackup.backup.backupPaths.lastModified.getValue() <= 1) {
            log.info("Initializing backup paths last modified to now. lastModified=" + this.serviceBackup.backup.backupPaths.lastModified);
            this.serviceBackup.backup.backupPaths.setLastModifiedToNow();
        }

        save(); // re-save with the possible new locations

        return errorLoadingMyConfig;
    }

    /**
     * On macOS, takes the absolute form of the relative "log" directory as the old location and
     * passes a fixed /Library/Logs subfolder as the new one to configureLogFile. On other systems
     * the pattern is left unchanged.
     */
    private void osSpecificFileName(final FileHandlerConfigItem configItem, final String logFileName) {
        if (SystemProperties.isOs(Os.Macintosh)) {
            final String oldLocation = new File("log").getAbsolutePath();
            final String location = "/Library/Logs/LorbeTec";
            configureLogFile(configItem, logFileName, location, oldLocation);
        }
    }

    /**
     * Rewrites a log pattern into the new location when it points into the old absolute log
     * directory or starts with the relative "log/". Patterns that do neither, or that lack
     * logFileName, are left as they are. Example: "log/service.log" with name "service.log" gives
     * nameIndex 4 and becomes "/Library/Logs/LorbeTec/service.log".
     */
    private static void configureLogFile(final FileHandlerConfigItem configItem, final String logFileName, final String location,
            final String oldLocation) {
        final String oldPattern = configItem.getPattern();
        final boolean oldConfig = oldPattern.startsWith(oldLocation); // pattern points into the old absolute log location
        // For example, "backups/43/log/service.log" starts with neither prefix and is left
        // unchanged. An already-moved /Library/Logs pattern also matches neither prefix and stays
        // as it is.
        if (oldConfig || oldPattern.startsWith("log/")) { // relative "log/" patterns are migrated as well
            log.info("Configuring " + logFileName + " to location=" + location);
            final int nameIndex = oldPattern.indexOf(logFileName);
            if (nameIndex > -1) {
                // The substring keeps the name and whatever follows it, so any suffix after the
                // log name survives the move.
                final String newPattern = location + "/" + oldPattern.substring(nameIndex);
                log.info("Setting new pattern for " + logFileName + ": newPattern=" + newPattern);
                configItem.setPattern(newPattern);

                if (oldConfig) { // try to move the previous location's log.N files to the new location
                    log.info("Cleaning up old location for oldPattern=" + oldPattern);
                    // The old parent is the pattern text before the name. For main's last test
                    // case this is "/tmp/oldLocation/".
                    final File oldParent = new File(oldPattern.substring(0, nameIndex));
                    // listFiles returns null for a missing or unreadable directory, hence the null
                    // check. The filter keeps every file whose name starts with logFileName, such
                    // as service.log.0 and service.log.1.
                    final File[] files = oldParent.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(final File child) {
                            return child.getName().startsWith(logFileName);
                        }
                    });
                    if (files != null && files.length > 0) {
                        final File newLocation = new File(location);
                        for (final File file : files) {
                            final File newFile = new File(newLocation + "/" + file.getName());
                            log.info("Moving old file=" + file + " to " + newFile);
                            // renameTo returns false on failure. The file then stays where it was,
                            // and the loop goes on to the next one.
                            file.renameTo(newFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * When incrementConfigDate is true, configDate moves forward 1 ms before the parent save; a
     * null date is written unchanged. After writing, "ServiceConfig" is passed to WriteLogger.log.
     */
    @Override
    public void save(final boolean incrementConfigDate) {
        if (incrementConfigDate) {
            incrementConfigDate(1);
        }
        super.save();
        WriteLogger.log("ServiceConfig");
    }

    /**
     * Declares an empty subclass of AConfigItemModifiedEvent that carries no fields of its own.
     */
    public interface Events {
        public static class LocationModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * Prints the version and most items through their own toString. userHome and migrationConfig
     * are not included.
     */
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        b.append("version = ").append(getVersion());
        b.append(", configDate = ").append(this.configDate);
        b.append(", logPropertiesFile = ").append(this.logPropertiesFile);
        b.append(", serviceLog = ").append(this.serviceLog);
        b.append(", historyLog = ").append(this.historyLog);
        b.append(", userIdleDelay = ").append(this.userIdleDelay);
        b.append(", channelPartner = ").append(this.channelPartner);
        b.append(", systrayOnStartup = ").append(this.systrayOnStartup);
        b.append(", location = ").append(this.location);
        b.append(", helpNovice = ").append(this.helpNovice);
        b.append(", licenseFile = ").append(this.licenseFile);
        b.append(", serviceUI = ").append(this.serviceUI);
        b.append(", servicePeer = ").append(this.servicePeer);
        b.append(", serviceBackup = ").append(this.serviceBackup);
        b.append(", socialNetwork = ").append(this.socialNetwork);
        b.append("]");
        return b.toString();
    }

    /**
     * Runs configureLogFile on sample patterns: a relative log/ path, a path under oldLocation, an
     * unrelated relative path, an already-moved path, and a real move case using /tmp directories.
     * The results appear only as log output, after Format42.start(Level.FINE).
     */
    public static void main(final String[] args) {
        Format42.start(Level.FINE);

        try {
            String oldLocation = "/Applications/LorbeTec.app/Contents/Resources/Java/log";
            FileHandlerConfigItem item = new FileHandlerConfigItem("log/service.log", 123456, 2, true);
            configureLogFile(item, SERVICE_LOG_NAME, "/Library/Logs/LorbeTec", oldLocation);

            item = new FileHandlerConfigItem("/Applications/LorbeTec.app/Contents/Resources/Java/log/service.log", 123456, 2, true);
            configureLogFile(item, SERVICE_LOG_NAME, "/Library/Logs/LorbeTec", oldLocation);

            item = new FileHandlerConfigItem("backups/43/log/service.log", 123456, 2, true);
            configureLogFile(item, SERVICE_LOG_NAME, "/Library/Logs/LorbeTec", oldLocation);

            item = new FileHandlerConfigItem("/Library/Logs/LorbeTec/service.log", 123456, 2, true);
            configureLogFile(item, SERVICE_LOG_NAME, "/Library/Logs/LorbeTec", oldLocation);

            // The last case creates /tmp/oldLocation holding service.log.0 and service.log.1, so
            // the move branch runs and renames both files into /tmp/newLocation.
            oldLocation = "/tmp/oldLocation";
            final File testDirOld = new File(oldLocation);
            testDirOld.mkdir();
            new File(oldLocation + "/" + SERVICE_LOG_NAME + ".0").createNewFile();
            new File(oldLocation + "/" + SERVICE_LOG_NAME + ".1").createNewFile();

            final String location = "/tmp/newLocation";
            final File testDirNew = new File(location);
            testDirNew.mkdir();

            item = new FileHandlerConfigItem(oldLocation + "/service.log", 123456, 2, true);
            configureLogFile(item, SERVICE_LOG_NAME, location, oldLocation);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
