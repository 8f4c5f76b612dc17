package com.ixlatra.service;

/**
 * Keys for command-line options. USER_NAME, USER_HOME and ARGS are system property names instead,
 * as their own docs state.
 */
public interface CommandLineProperty {

    /** value={@value} */
    public static final String APP_DIR = "dir";

    /** value={@value} */
    public static final String CONFIG = "config";

    /** value={@value} */
    public static final String VERSION = "version";

    /** value={@value} */
    public final static String COMMAND = "command";

    /** value={@value} */
    public static final String LICENSE = "license";

    /** value={@value} */
    public final static String CHANNEL_PARTNER = "channelPartner";

    /** value={@value} */
    public final static String WAIT_FOR_CUSTOM = "waitForCustom";

    /** The system property for the user name. value={@value} */
    public final static String USER_NAME = "CP_USER_NAME";

    /** The system property for the user home. value={@value} */
    public final static String USER_HOME = "CP_USER_HOME";

    /** The system property for the args passed to the command line application. value={@value} */
    public final static String ARGS = "CP_ARGS";

}
