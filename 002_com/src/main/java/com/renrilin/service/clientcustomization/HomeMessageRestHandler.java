/*
 * Serves the home-screen message over REST by looking up the customization service on each request
 * and delegating to it. GET wraps getHomeMessage in a JSON object under "message". DELETE calls
 * dismissHomeMessage, so later GETs answer null until an update changes the message, which clears
 * the dismissal.
 */
package com.renrilin.service.clientcustomization;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.google.gson.JsonObject;

/**
 * The message the UI shows on its home screen, from the client customization: GET gives it (null
 * once dismissed), DELETE dismisses it.
 */
public class HomeMessageRestHandler extends ARestHandler {

    private static final long serialVersionUID = 5591424447131917519L;

    public HomeMessageRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    private static CustomizationUniversalService customization() {
        return DependencyInjectionBridge.getDependency(CustomizationUniversalService.class);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        JsonObject json = new JsonObject();
        // A null message is added as JSON null, so the body is {"message":null} rather than an
        // object with the key missing.
        json.addProperty("message", customization().getHomeMessage());
        return new HttpResponse(json.toString());
    }

    @Override
    public HttpResponse delete(String id, QueryParams params) {
        customization().dismissHomeMessage();
        return success();
    }
}
