/*
 * Holds shared constants as nested interfaces: user and alias strings, the locales offered, a
 * deferred-password marker with a regex form, default macOS directories, server ports, product
 * codes and application codes.
 */
package com.ixlatra.common;

import java.util.Locale;

public interface CPConstant {
    public static final String UNKNOWN_USER_HOME = "Unknown";
    public static final String USER_COMPUTER_ALIAS_SEP = "'s ";
    public static final String CONSUMER_WEBSITE_HOST = "http://www.backup-vendor.example";

    /**
     * Nine locales; Dutch, Spanish and Swedish are built from language codes because Locale has no
     * constants for them.
     */
    public static final Locale[] SUPPORTED_LOCALES = { Locale.CHINESE, Locale.TRADITIONAL_CHINESE, new Locale("nl"),
            Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.JAPANESE, new Locale("es"), new Locale("sv") };

    public static final String DEFERRED_PASSWORD = "${deferred}";

    /**
     * The regex form escapes "$", "{" and "}", so it matches DEFERRED_PASSWORD literally when used
     * with regex APIs such as String.replaceAll.
     */
    public static final String DEFERRED_PASSWORD_MATCH = "\\$\\{deferred\\}";

    public interface Directory {
        public static final String DEFAULT_MAC_LOGS_DIR = "/Library/Logs/LorbeTec";
        public static final String DEFAULT_MAC_CACHE_DIR = "/Library/Caches/LorbeTec";
        public static final String DEFAULT_MAC_CONF_DIR = "/Library/Application Support/LorbeTec/conf";
        public static final String DEFAULT_MAC_MANIFEST_DIR = "/Library/Application Support/LorbeTec/backupArchives";
    }

    public interface ServerPorts {
        /** This is the public entry point from the outside world. */
        public static final int PUBLIC_SERVER_PORT = 443;
        /**
         * The alternate port sits beside PUBLIC_SERVER_PORT, which is 443.
         */
        public static final int ALTERNATE_PUBLIC_SERVER_PORT = 4282;
    }

    public interface Product {
        public static final String FREE_TRIAL = "B42_TRIAL";

        public static final String TARGET = "B42_TARGET";

        public static final String BASIC = "B42_BASIC";

        public static final String PRO = "B42_PRO";

        public static final String CPC = "B42_CPC";

        public static final String UPGRADE = "B42_PRO_UPGRADE";

        public static final String MEDIA_KIT = "B42_MEDIA_KIT";
    }

    public interface AppCode {
        public static final String CPC = "CPC";
        public static final String CPD = "CPD";
        public static final String CPT = "CPT";
        public static final String CPW = "CPW";
        public static final String CPP = "CPP";
        public static final String CPS = "CPS";
        public static final String CPM = "CPM";
    }

}
