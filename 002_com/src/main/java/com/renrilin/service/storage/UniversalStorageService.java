package com.renrilin.service.storage;

import com.renrilin.service.IPlatformService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;

import com.google.inject.Singleton;
import jakarta.inject.Inject;

/**
 * Storage that lasts across authorizations: upgrade state, the login key, the service model.
 */
@Singleton
public class UniversalStorageService extends PropertyStorageService implements IPlatformService {

    public static final String FILENAME = "universal.properties";

    static final String AUTHORITY_SELECTOR_API_URL = "authoritySelectorApiUrl";

    @Inject
    public UniversalStorageService(AgentPaths agentPaths, FilePermissionService filePermissions) {
        super(agentPaths.getConfDirectory().resolve(FILENAME), filePermissions);
    }

    /**
     * @return the URL of the API that picks the authority for a login, or null if none is stored
     */
    public String getAuthoritySelectorApiUrl() {
        return getPropertyString(AUTHORITY_SELECTOR_API_URL).orElse(null);
    }
}
