package com.ixlatra.desktop.interfaces;

/**
 * Controls the backup service installed on this computer.
 */
public interface IServiceControl {

    boolean open();

    boolean close();

    /**
     * @return "running" or "notRunning"
     */
    String getCurrentStatus();

    boolean start(long timeout);

    boolean stop(long timeout);
}
