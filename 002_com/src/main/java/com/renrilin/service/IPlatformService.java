package com.renrilin.service;

import com.google.common.util.concurrent.Service;

/**
 * A service that runs for the whole life of the backup service, authorized or not. The client
 * service manager starts every bound one at startup and stops them at shutdown.
 */
public interface IPlatformService extends Service {
}
