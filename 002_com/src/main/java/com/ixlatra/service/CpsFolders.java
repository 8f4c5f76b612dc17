/*
 * Gives the service's folders as absolute paths, each read from a path property whose default is
 * relative to the working directory. The getters call getValue on every call instead of caching,
 * and toAbsolutePath resolves a relative value against the working directory. For example, "conf"
 * in /opt/svc gives /opt/svc/conf. The log and data folders are returned as strings, the others as
 * Path.
 */
package com.ixlatra.service;

import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.nio.file.Path;

/**
 * The folders of the service. By default they lie under the working directory (conf/, log/,
 * upgrade/), as the service's config expects; each can be moved with its system property.
 */
public final class CpsFolders {

    @PropertyContainer
    public static final class CpsFoldersConfig {
        @Property(name = "cps.confDir", defaultValue = "conf", requiresRestart = false)
        @PropertyDescription("The configuration folder of the service")
        public static final PathProperty CONF = PathProperty.create();

        @Property(name = "cps.logDir", defaultValue = "log", requiresRestart = false)
        @PropertyDescription("The log folder of the service")
        public static final PathProperty LOG = PathProperty.create();

        /**
         * The default "." makes the data folder the working directory itself.
         */
        @Property(name = "cps.dataDir", defaultValue = ".", requiresRestart = false)
        @PropertyDescription("The application data folder of the service")
        public static final PathProperty COMMON_DATA = PathProperty.create();

        @Property(name = "cps.upgradeDir", defaultValue = "upgrade", requiresRestart = false)
        @PropertyDescription("The folder that downloaded upgrades are kept in")
        public static final PathProperty UPGRADE = PathProperty.create();

        /**
         * The default is a fixed relative path, so moving cps.confDir alone does not move this
         * file.
         */
        @Property(name = "cps.pacFile", defaultValue = "conf/proxy.pac", requiresRestart = false)
        @PropertyDescription("The proxy auto-config file kept by the service")
        public static final PathProperty PAC_FILE = PathProperty.create();

        private CpsFoldersConfig() {
        }
    }

    private CpsFolders() {
    }

    public static Path getConfigPath() {
        return CpsFoldersConfig.CONF.getValue().toAbsolutePath();
    }

    public static String getLogFolder() {
        return CpsFoldersConfig.LOG.getValue().toAbsolutePath().toString();
    }

    /**
     * Only this getter normalizes, so the default "." gives /opt/svc rather than /opt/svc/. for a
     * working directory of /opt/svc.
     */
    public static String getCommonData() {
        return CpsFoldersConfig.COMMON_DATA.getValue().toAbsolutePath().normalize().toString();
    }

    public static Path getPACFilePath() {
        return CpsFoldersConfig.PAC_FILE.getValue().toAbsolutePath();
    }
}
