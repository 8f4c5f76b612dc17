package com.ixlatra.service;

/**
 * The LorbeTec Service Management Bean (MBean)
 *
 * This MBean can be used to manage the LorbeTec Service.
 */
public interface LorbeTecServiceMBean {

    /**
     * Return the Application code.
     *
     * @return the app code
     */
    String getAppCode();

    /**
     * Deauthorize this computer from the current destination.
     */
    void deauthorize();

    /**
     * Run the specified command.
     */
    void runCommand(String command);

    /**
     * Create a log copy and send it.
     *
     * @param message Message explaining what is wrong
     * @return true if successful, false otherwise.
     */
    boolean sendLogCopy(String message);

    /**
     * Flag indicating if this instance is upgrading or not
     * @return True if upgrading; false otherwise.
     */
    boolean isUpgrading();
}
