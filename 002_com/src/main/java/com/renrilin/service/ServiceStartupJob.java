package com.renrilin.service;

/**
 * A job run once while the service starts, after the injector is made (see
 * com.ixlatra.service.ClientServiceManager#runStartupJobs).
 */
public interface ServiceStartupJob {

    /**
     * @param deauth true when the service starts deauthorized
     * @return whether the job runs in this start
     */
    boolean include(boolean deauth);

    void run();
}
