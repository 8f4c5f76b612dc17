package com.ixlatra.common;

/**
 * Interface for the list of CPC specific program properties.
 */
public interface CPCProperty {

    /**
     * Every CPC property key starts with this, e.g. "cpc.websiteHost".
     */
    public static final String PREFIX = "cpc.";

    public static final String WEBSITE_HOST = PREFIX + "websiteHost";
    public static final String CONFIG_DATE = PREFIX + "configDate";

}
