package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import jakarta.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Checks the auth token of the local UI's HTTP requests against the token map of the service
 * model, and issues and revokes tokens.
 */
public class HttpTokenAuthorizer {

    private static final Logger log = LoggerFactory.getLogger(HttpTokenAuthorizer.class, "UI:: ");

    private static final SecureRandom random = new SecureRandom();

    private final CPService app;

    public HttpTokenAuthorizer(CPService app) {
        this.app = app;
    }

    /**
     * @return the token of the request: the Authorization header ("token TOKEN") or the auth
     *         query parameter; null if it has none
     */
    public static String getToken(HttpServletRequest request) {
        String header = request.getHeader(IHttpConstants.AUTH_HEADER);
        if (header != null) {
            header = header.trim();
            String prefix = IHttpConstants.AUTH_SCHEME + " ";
            return header.regionMatches(true, 0, prefix, 0, prefix.length())
                    ? header.substring(prefix.length()).trim() : header;
        }
        return request.getParameter(IHttpConstants.AUTH_PARAM);
    }

    public boolean isAuthorized(String token) {
        LRUTokenMap map = app.getModel().getLRUTokenMap();
        return token != null && !token.isEmpty() && map.touch(token, Time.getNowInMillis());
    }

    public void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        if (!isAuthorized(getToken(request))) {
            log.debug("Refused {} {}, no valid token", request.getMethod(), request.getRequestURI());
            throw new UnauthorizedException("A valid auth token is required");
        }
    }

    /**
     * Makes a new token, keeps it in the model's token map and saves the model.
     */
    public String createToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        LRUTokenMap map = app.getModel().getLRUTokenMap();
        map.put(token, Time.getNowInMillis());
        app.getModel().saveLRUTokenMap(map);
        return token;
    }

    public boolean revokeToken(String token) {
        LRUTokenMap map = app.getModel().getLRUTokenMap();
        boolean removed = token != null && map.remove(token);
        if (removed) {
            app.getModel().saveLRUTokenMap(map);
        }
        return removed;
    }
}
