package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.config.IConfigComponent;
import com.google.gson.JsonArray;

/**
 * The per-computer part of the service config (manifest path, allocated capacity, resume time):
 * GET lists the computers that have one; GET and PUT /v1/SocialNetworkConfig/GUID read and set
 * the items of one.
 */
public class SocialNetworkConfigRestHandler extends AConfigRestHandler {

    private static final long serialVersionUID = -1658291064429130874L;

    public SocialNetworkConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        if (id != null) {
            return super.get(id, params);
        }
        JsonArray guids = new JsonArray();
        for (IConfigComponent c : app.getConfig().socialNetwork.computerConfigs.list()) {
            guids.add(((ComputerConfig) c).guid.getValue());
        }
        return new HttpResponse(guids.toString());
    }

    @Override
    protected Object getComponent(String id) {
        if (id == null) {
            return null;
        }
        try {
            return app.getConfig().socialNetwork.computerConfigs.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
