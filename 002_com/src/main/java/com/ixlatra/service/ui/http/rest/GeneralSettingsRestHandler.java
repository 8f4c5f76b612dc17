package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

/**
 * The general items at the top of the service config (idle delay, tray on startup, user home...).
 */
public class GeneralSettingsRestHandler extends AConfigRestHandler {

    private static final long serialVersionUID = 648078361L;

    public GeneralSettingsRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    protected Object getComponent(String id) {
        return app.getConfig();
    }
}
