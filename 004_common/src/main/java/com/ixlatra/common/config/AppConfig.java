/*
 * Abstract application configuration that layers XML sources in a fixed order: a mandatory default
 * file, an optional partner file, an optional custom file, and finally the user's "my." file, read
 * in overwrite mode so its values win. Before anything is read, the config's XML file is repointed
 * to the "my." variant of the given or conventional file. The conventional locations derive from
 * the config id under the conf directory relative to the working directory, e.g. id share42 gives
 * conf/share42.xml, conf/default.share42.xml and conf/partner.share42.xml. Read errors are logged
 * and the file contents dumped to the console, but only a missing default file stops loading.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigFile;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AppConfig extends AConfigFile {

    private static final Logger log = Logger.getLogger(AppConfig.class.getName());

    private static final String DEFAULT_CONF_DIR = "conf";
    private static final String DEFAULT_PREFIX = "default.";
    private static final String PARTNER_PREFIX = "partner.";
    private static final String MY_PREFIX = "my.";
    private static final String XML = ".xml";

    /**
     * Base file name of an explicitly given config file without the .xml suffix, e.g. share42.xml
     * gives share42; stays null when the conventional location is used.
     */
    protected String name;

    // == Config Values ===========================================================

    @ConfigId("libraryPath")
    @ConfigClientOnly
    public ConfigItem<String> libraryPath = new ConfigItem<String>("lib");

    /**
     * When true, save returns without writing anything.
     */
    @ConfigId("disableModelPersistence")
    @ConfigDev
    public ConfigItem<Boolean> disableModelPersistence = new ConfigItem<Boolean>(false);

    // == Constructors ============================================================

    public AppConfig() {
        super();
    }

    public AppConfig(final File configXmlFile) {
        super(configXmlFile);
    }

    // == Config Methods ==========================================================

    /**
     * Load the configuration.
     *
     * @return true when the my conf xml exists but there was an Exception reading it. Otherwise, return false.
     * @throws Exception
     */
    @Override
    public boolean load() throws Exception {
        // support loading any config file (specified or default) + "my." prefix. ex. share42.xml -> my.share42.xml

        boolean errorLoadingMyConfig = false;

        // Reads the file given at construction, if any, before it is replaced by the my. file
        // below.
        File configXmlFile = getConfigXmlFile();

        if (configXmlFile != null) {
            // set absolute
            configXmlFile = configXmlFile.getAbsoluteFile();
            String filename = configXmlFile.getName();
            int ind = filename.indexOf(XML);
            // indexOf finds the first .xml, so app.xml.bak gives app; a name with no .xml, or one
            // starting with it (index 0), is kept whole.
            name = (ind > 0) ? filename.substring(0, ind) : filename;
        } else {
            // Without an explicit file, name stays null and conf/<configId>.xml is used as the
            // base for the my. file and the custom read.
            configXmlFile = getAppConfig();
        }

        // set my config xml file (config values modified by the user are persisted here)
        final File myConfigFile = new File(FileUtility.prepend(configXmlFile, MY_PREFIX));
        // From here on getConfigXmlFile returns the my. file, which save checks against and whose
        // existence gates the last read below.
        setConfigXmlFile(myConfigFile);

        // config props vars (+ simple system prop replacements, i.e. user.dir, user.home, etc...)
        final ConfigProperties props = new ConfigProperties().setSystemProperties(true);

        // always load from default app config
        final File defaultConfigFile = getDefaultConfig();
        // Only a missing default file aborts loading; a parse failure in any of the four files is
        // logged and dumped, and loading continues with the next layer.
        if (!defaultConfigFile.exists()) {
            throw new Exception("DEFAULT CONFIG FILE MISSING! defaultConfigFile=" + defaultConfigFile);
        }
        log.info("Loading from default: " + defaultConfigFile);

        try {
            fromXml(defaultConfigFile, props);
        } catch (Throwable e) {
            final DebugException d = new DebugException("Exception reading default config xml! - defaultConfigFile=" + defaultConfigFile + ", " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            d.printStackTrace();
            dumpConfig(defaultConfigFile);
        }

        // load rest if applicable...

        final File partnerConfigFile = getPartnerConfig();
        if (partnerConfigFile.exists()) {
            log.info("Loading from partner: " + partnerConfigFile);
            try {
                fromXml(partnerConfigFile, props);
            } catch (Throwable e) {
                final DebugException d = new DebugException("Exception reading partner config xml! - partnerConfigFile=" + partnerConfigFile + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(partnerConfigFile);
            }
        }

        if (configXmlFile.exists()) {
            log.info("Loading from custom: " + configXmlFile);
            try {
                fromXml(configXmlFile, props);
            } catch (Throwable e) {
                final DebugException d = new DebugException("Exception reading custom config xml! - configXmlFile=" + configXmlFile + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(configXmlFile);
            }
        }

        if (myConfigFile.exists()) {
            log.fine("Loading from my xml file=" + myConfigFile);
            try {
                // we need to overwrite any values previously read since we definitely want to use the 'my' values
                fromXml(props.setOverwrittenMode(true));
            } catch (Throwable e) {
                // Only a failure in the my. file reaches the caller through the return value;
                // failures in the other files show only in the log and console.
                errorLoadingMyConfig = true;
                final DebugException d = new DebugException("Exception reading my config xml! - myConfigFile=" + myConfigFile + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(myConfigFile);
            }
        }

        return errorLoadingMyConfig;
    }

    /**
     * Prints the raw file bytes to standard output, decoded with the platform default charset, so
     * a file that failed to parse can be inspected; a failure to read it only prints its stack
     * trace.
     */
    private void dumpConfig(final File file) {
        try {
            final byte[] bytes = FileUtility.readBytes(file.getPath());
            System.out.println("XML FILE CONTENTS: " + file + " -----------\n" + new String(bytes) + "\n-----------");
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    public String getName() {
        // Falls back to the config id when load has not seen an explicit file or has not run yet.
        return (name != null) ? name : getConfigId();
    }

    private final File getAppConfig() {
        // Resolved against the working directory, e.g. config id app gives <working
        // dir>/conf/app.xml.
        return new File(DEFAULT_CONF_DIR + "/" + getConfigId() + XML).getAbsoluteFile();
    }

    public final File getDefaultConfig() {
        return new File(FileUtility.prepend(getAppConfig(), DEFAULT_PREFIX));
    }

    private final File getPartnerConfig() {
        return new File(FileUtility.prepend(getAppConfig(), PARTNER_PREFIX));
    }

    @Override
    public void save() {
        // Don't let the unit tests write out the configs
        if (getConfigXmlFile().getPath().indexOf("junit") > 0) {
            return;
        }

        // The Boolean value is unboxed, so the item must hold a non-null value; it defaults to
        // false.
        if (disableModelPersistence.getValue()) {
            return;
        }

        // Normally, don't write the defaults
        super.save(false);
    }
}
