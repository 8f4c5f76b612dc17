package com.ixlatra.common.config;

/**
 * The first-time help a user has already been shown; stored by name in HelpNoviceConfigItem.
 */
public enum HelpNovice {
    /** The welcome alert after the first start. */
    WELCOME,
    /** The introduction alert after the first backup. */
    INTRO,
    /** The note that the service keeps running when the desktop closes. */
    STILL_RUNNING
}
