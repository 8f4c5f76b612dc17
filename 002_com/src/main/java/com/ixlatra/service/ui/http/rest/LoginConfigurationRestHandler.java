package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

/**
 * What the login screen needs from the service config, before anyone logs in: the authority it
 * logs in to, whether a registration key is set, whether it is a channel partner install and
 * whether auto login is on. Open without a token.
 */
public class LoginConfigurationRestHandler extends ARestHandler {

    private static final long serialVersionUID = 6084839702380263522L;

    private final transient Gson gson = new Gson();

    public LoginConfigurationRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) {
        // the login screen reads this before the UI has a token
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        ServiceConfig config = app.getConfig();
        LoginConfigurationResponse response = new LoginConfigurationResponse();
        AuthorityLocation authority = config.servicePeer.authority.getValue();
        if (authority != null) {
            response.authorityAddress = authority.getAddress();
            response.authorityPort = authority.getPort();
            response.registrationKeySet = authority.getRegistrationKey() != null && !authority.getRegistrationKey().isEmpty();
        }
        response.channelPartner = Boolean.TRUE.equals(config.channelPartner.getValue());
        response.autoLogin = Boolean.TRUE.equals(config.serviceUI.autoLogin.getValue());
        response.authenticated = app.getModel().isAuthenticated();
        return new HttpResponse(gson.toJson(response));
    }

    private static final class LoginConfigurationResponse extends ARestResponse {
        private String authorityAddress;
        private int authorityPort;
        private boolean registrationKeySet;
        private boolean channelPartner;
        private boolean autoLogin;
        private boolean authenticated;
    }
}
