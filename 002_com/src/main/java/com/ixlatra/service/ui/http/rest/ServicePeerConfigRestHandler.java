package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

/**
 * The peer part of the service config (upgrade path, workers, buffers, listening).
 */
public class ServicePeerConfigRestHandler extends AConfigRestHandler {

    private static final long serialVersionUID = 344356119L;

    public ServicePeerConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    protected Object getComponent(String id) {
        return app.getConfig().servicePeer;
    }
}
