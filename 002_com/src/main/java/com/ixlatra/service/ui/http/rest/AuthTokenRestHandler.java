package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The auth tokens of the API. A caller with a valid token may get another one (POST), e.g. for a
 * second window, and may give its own token up (DELETE). GET answers whether the token is good.
 */
public class AuthTokenRestHandler extends ARestHandler {

    private static final long serialVersionUID = -6131840116094883164L;

    private final transient Gson gson = new Gson();

    public AuthTokenRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        TokenResponse response = new TokenResponse();
        response.valid = true;
        return new HttpResponse(gson.toJson(response));
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) {
        TokenResponse response = new TokenResponse();
        response.token = httpAuth.createToken();
        response.valid = true;
        return new HttpResponse(201, gson.toJson(response));
    }

    @Override
    protected HttpResponse handle(HttpServletRequest request) throws Exception {
        if ("DELETE".equals(request.getMethod())) {
            httpAuth.revokeToken(HttpTokenAuthorizer.getToken(request));
            return success();
        }
        return super.handle(request);
    }

    private static final class TokenResponse extends ARestResponse {
        private String token;
        private boolean valid;
    }
}
