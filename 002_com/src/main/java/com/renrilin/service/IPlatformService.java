package com.renrilin.service;

import com.google.common.util.concurrent.Service;

/**
 * A service that runs for the whole life of the backup service, authorized or not. The client
 * service manager starts every bound one at startup, tells them of a deauthorization and stops
 * them at shutdown.
 */
public interface IPlatformService extends Service {

    /**
     * Told when the computer is deauthorized, after the authorized services stopped: the service
     * forgets what belonged to the authorization. Services that keep nothing of it leave this as is.
     */
    default void deauthorize() {
    }
}
