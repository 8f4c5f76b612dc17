/*
 * Property key names with their default values as strings; DesktopProperties parses the numeric
 * and boolean defaults the same way as stored values.
 */
package com.ixlatra.desktop.utils;

public interface DesktopProperty {
    public static final String COMPUTER_ID = "computerId";
    public static final String POLLER_PERIOD = "pollerPeriod";
    public static final String CONNECT_RETRY_DELAY = "connectRetryDelay";
    public static final String CONNECT_RETRY_ATTEMPTS = "connectRetryAttempts";
    public static final String SHOW_WELCOME = "showWelcome";
    public static final String WINDOW = "window";
    public static final String SERVICE_HOST = "serviceHost";
    public static final String SERVICE_PORT = "servicePort";
    public static final String LOCK_SIZE = "lockSize";
    public static final String LOCALE = "locale";

    /**
     * The numeric entries must stay parseable: the port as an int, and the poller period, retry
     * delay and attempts as longs. SERVICE_HOST defaults to the loopback address, so the service
     * is expected on the same machine.
     */
    public interface Default {
        public static final String COMPUTER_ID = "-1";
        public static final String POLLER_PERIOD = "1000";
        public static final String CONNECT_RETRY_DELAY = "4000";
        public static final String CONNECT_RETRY_ATTEMPTS = "7";
        public static final String SHOW_WELCOME = "true";
        public static final String SERVICE_HOST = "127.0.0.1";
        public static final String SERVICE_PORT = "4243";
        public static final String LOCK_SIZE = "false";
    }
}
