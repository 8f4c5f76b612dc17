package com.renrilin.service.storage;

import com.renrilin.service.IPlatformService;
import com.lorbetec.service.AgentPaths;

import com.google.inject.Singleton;
import jakarta.inject.Inject;

/**
 * Storage that lasts across authorizations: upgrade state, the login key, the service model.
 */
@Singleton
public class UniversalStorageService extends PropertyStorageService implements IPlatformService {

    public static final String FILENAME = "universal.properties";

    @Inject
    public UniversalStorageService(AgentPaths agentPaths) {
        super(agentPaths.getConfDirectory().resolve(FILENAME));
    }
}
