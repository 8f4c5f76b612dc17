/*
 * Hands the config's serviceBackup component to the shared config handler, which does the reading
 * and writing of its items.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

/**
 * The backup part of the service config (bandwidth, warnings, traffic).
 */
public class ServiceBackupConfigRestHandler extends AConfigRestHandler {

    private static final long serialVersionUID = 829143674L;

    public ServiceBackupConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    /**
     * Ignores the id: every request gets the same backup component.
     */
    @Override
    protected Object getComponent(String id) {
        return app.getConfig().serviceBackup;
    }
}
