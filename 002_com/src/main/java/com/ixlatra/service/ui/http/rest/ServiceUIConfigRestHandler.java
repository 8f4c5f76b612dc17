package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

/**
 * The UI part of the service config (UI host and port, auto login, locale).
 */
public class ServiceUIConfigRestHandler extends AConfigRestHandler {

    private static final long serialVersionUID = 491665669L;

    public ServiceUIConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    protected Object getComponent(String id) {
        return app.getConfig().serviceUI;
    }
}
