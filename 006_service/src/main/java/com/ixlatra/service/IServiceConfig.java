package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;

/**
 * Gives the service's loaded config to the parts that need it.
 */
public interface IServiceConfig {

    public ServiceConfig getConfig();

    /**
     * Write the config to disk.
     */
    public void persist();

    /**
     * Write the config to disk and send it to the authority.
     */
    public void saveConfig();
}
