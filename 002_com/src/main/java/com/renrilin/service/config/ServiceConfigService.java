package com.renrilin.service.config;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;

import jakarta.inject.Inject;

/**
 * The service's config, for the pieces that only read it.
 */
public class ServiceConfigService {

    private final IServiceConfig configProvider;

    @Inject
    public ServiceConfigService(IServiceConfig configProvider) {
        this.configProvider = configProvider;
    }

    public ServiceConfig getConfig() {
        return configProvider.getConfig();
    }
}
