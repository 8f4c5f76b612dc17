/*
 * Base servlet for the UI's HTTP routes: service runs checkAuthorized and then the subclass's
 * handle, and turns every outcome into a status plus JSON body. Exceptions are mapped in order: an
 * UnauthorizedException gives 401, a BadRequestException or malformed JSON gives 400, and anything
 * else is logged as a warning and gives 500, each with an {"errors":[...]} body. The fields app,
 * httpAuth and runtime are shared with subclasses and marked transient, so they stay out of the
 * servlet's serialized form.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IClientRuntimeService;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * A route of the local UI's HTTPS API. Every request is checked for an auth token first (a
 * handler may loosen that in checkAuthorized), then answered by handle as JSON.
 */
public abstract class AHttpHandler extends HttpServlet {

    private static final long serialVersionUID = -8024640317399779542L;

    private static final Logger log = LoggerFactory.getLogger(AHttpHandler.class, "UI:: ");

    protected final transient CPService app;
    protected final transient HttpTokenAuthorizer httpAuth;
    protected final transient IClientRuntimeService runtime;

    protected AHttpHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        this.app = app;
        this.httpAuth = httpAuth;
        this.runtime = app.getRuntime();
    }

    /**
     * @return true if the request comes from a UI on another machine than the service
     */
    public static boolean isRemoteUISession(HttpServletRequest request) {
        // The header wins: a UI that says it is remote counts as remote even when it connects from
        // a loopback address.
        if (Boolean.parseBoolean(request.getHeader(IHttpConstants.REMOTE_UI_HEADER))) {
            return true;
        }
        try {
            // Otherwise a loopback peer address is local, and an address that cannot be resolved
            // counts as remote.
            return !InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return true;
        }
    }

    /**
     * Refuses a request without a valid token. Handlers whose routes are open override it.
     */
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        httpAuth.checkAuthorized(request);
    }

    protected abstract HttpResponse handle(HttpServletRequest request) throws Exception;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpResponse answer;
        try {
            checkAuthorized(request);
            answer = handle(request);
        } catch (UnauthorizedException e) {
            answer = new HttpResponse(401, ARestResponseErrors.json(e.getMessage()));
        } catch (BadRequestException | JsonSyntaxException e) {
            log.debug("Bad request {} {}: {}", request.getMethod(), request.getRequestURI(), e.getMessage());
            answer = new HttpResponse(400, ARestResponseErrors.json(e.getMessage()));
        } catch (Exception e) {
            log.warn("Failed {} {}", request.getMethod(), request.getRequestURI(), e);
            // String.valueOf turns a null message into the text "null", so the errors array holds
            // a string rather than a JSON null.
            answer = new HttpResponse(500, ARestResponseErrors.json(String.valueOf(e.getMessage())));
        }
        response.setStatus(answer.getStatus());
        // An empty body sends no content type, length or bytes, so a 204 or 405 answer stays
        // without a body.
        if (!answer.getBody().isEmpty()) {
            response.setContentType(IHttpConstants.JSON_CONTENT_TYPE);
            // The length is taken from the UTF-8 bytes, not the string's chars, because non-ASCII
            // text takes more bytes than chars.
            byte[] bytes = answer.getBody().getBytes(StandardCharsets.UTF_8);
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        }
    }
}
