package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.utils.Time;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Tells that the service answers: echoes the message parameter with the service's time and
 * version. Open without a token, so a UI can find the service before it logs in.
 */
public class PingRestHandler extends ARestHandler {

    private static final long serialVersionUID = 2960511470326178311L;

    private final transient Gson gson = new Gson();

    public PingRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) {
        // open: the UI pings before it has a token
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        PingResponse response = new PingResponse();
        response.message = params.getStringOptional("message");
        response.time = Time.getNowInMillis();
        response.version = CPVersion.asString();
        return new HttpResponse(gson.toJson(response));
    }

    private static final class PingResponse extends ARestResponse {
        private String message;
        private long time;
        private String version;
    }
}
