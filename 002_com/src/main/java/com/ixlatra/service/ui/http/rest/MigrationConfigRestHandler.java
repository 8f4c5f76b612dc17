/*
 * Hands the config's migration component to the shared config handler, which does all the reading
 * and writing of its items.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

/**
 * The settings migration's command line arguments.
 */
public class MigrationConfigRestHandler extends AConfigRestHandler {

    private static final long serialVersionUID = 939152441L;

    public MigrationConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    /**
     * Ignores the id: every request gets the same migration component.
     */
    @Override
    protected Object getComponent(String id) {
        return app.getConfig().migrationConfig;
    }
}
