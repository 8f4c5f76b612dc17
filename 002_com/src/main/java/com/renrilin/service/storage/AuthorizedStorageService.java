package com.renrilin.service.storage;

import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;

import jakarta.inject.Inject;

/**
 * Storage of the authorized user's state, e.g. a device migration; it runs only while authorized.
 */
@AuthScope
public class AuthorizedStorageService extends PropertyStorageService implements IAuthorizedService {

    public static final String FILENAME = "authorized.properties";

    @Inject
    public AuthorizedStorageService(AgentPaths agentPaths, FilePermissionService filePermissions) {
        super(agentPaths.getConfDirectory().resolve(FILENAME), filePermissions);
    }
}
