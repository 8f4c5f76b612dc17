package com.renrilin.service.deployment;

import com.ixlatra.service.CPService;

import jakarta.inject.Inject;

/**
 * Tells whether a new version of the client is being deployed on this computer (a patch is
 * downloaded or applied); logins wait until it is done.
 */
public class DeploymentService {

    private final CPService app;

    @Inject
    public DeploymentService(CPService app) {
        this.app = app;
    }

    public boolean isDeploying() {
        return app.isUpgrading();
    }
}
