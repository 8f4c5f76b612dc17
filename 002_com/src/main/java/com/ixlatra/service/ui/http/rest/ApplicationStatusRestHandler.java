/*
 * Answers GET with the service's application status as JSON. The status message is built by
 * running a command through the handler's runtime and is serialized with the REST Gson settings.
 * The id and query parameters are ignored, so every GET gives the same current status.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.service.app.ApplicationStatusMessageBuildCmd;
import com.google.gson.Gson;

/**
 * The application status (identity, version, locale, login state) of the running service.
 */
public class ApplicationStatusRestHandler extends ARestHandler {

    private static final long serialVersionUID = -590745012381772117L;

    /**
     * Built by RestJsonBuilder rather than a plain Gson, so the status is written with the REST
     * settings that builder applies.
     */
    private final transient Gson gson = new RestJsonBuilder().create();

    public ApplicationStatusRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        // The command builds the message at call time, so each request sees the state of that
        // moment and nothing is cached here.
        ApplicationStatusMessage status = runtime.run(new ApplicationStatusMessageBuildCmd());
        return new HttpResponse(gson.toJson(status));
    }
}
