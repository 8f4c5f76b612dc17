/*
 * Dispatches REST requests by HTTP method to overridable hooks, after AHttpHandler has checked the
 * token. The id comes from the first path segment; GET and DELETE get query parameters, while POST
 * and PUT get the body read as UTF-8 text. GET and POST first reach an overload that also takes
 * the raw request and then delegates to the plain one, so a handler can override whichever it
 * needs.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.renrilin.core.CommandException;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A REST route: /v1/Name/[id]. GET, POST, PUT and DELETE go to the method of the same name; one
 * the handler does not override answers 405.
 */
public abstract class ARestHandler extends AHttpHandler {

    private static final long serialVersionUID = 5036281624906466412L;

    /**
     * One shared empty 405 answer; HttpResponse has no setters, so the same instance serves every
     * call.
     */
    protected static final HttpResponse METHOD_NOT_ALLOWED = new HttpResponse(405, "");

    protected ARestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    /**
     * @return the first path segment after the route, or null
     */
    protected static String getId(HttpServletRequest request) {
        String info = request.getPathInfo();
        if (info == null) {
            return null;
        }
        // Worked example: path info "/abc/def" gives "abc"; "/" or "//x" gives null, because the
        // first segment is empty.
        String id = info.startsWith("/") ? info.substring(1) : info;
        int slash = id.indexOf('/');
        if (slash >= 0) {
            id = id.substring(0, slash);
        }
        return id.isEmpty() ? null : id;
    }

    @Override
    protected HttpResponse handle(HttpServletRequest request) throws Exception {
        String id = getId(request);
        switch (request.getMethod()) {
            case "GET":
                return get(id, new QueryParams(request), request);
            case "POST":
                // POST takes no id; PUT and DELETE get the id, which is null when the path has
                // none.
                return post(readBody(request), request);
            case "PUT":
                return put(id, readBody(request));
            case "DELETE":
                return delete(id, new QueryParams(request));
            default:
                // Methods such as HEAD or PATCH fall through to here and answer 405 with an empty
                // body.
                return METHOD_NOT_ALLOWED;
        }
    }

    private static BodyParams readBody(HttpServletRequest request) throws IOException {
        // The whole body is read into memory before it is parsed.
        return new BodyParams(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    public HttpResponse get(String id, QueryParams params, HttpServletRequest request) throws CommandException, JsonParseException {
        return get(id, params);
    }

    public HttpResponse get(String id, QueryParams params) throws CommandException, JsonParseException {
        return METHOD_NOT_ALLOWED;
    }

    public HttpResponse post(BodyParams params, HttpServletRequest request) throws CommandException, JsonParseException {
        return post(params);
    }

    public HttpResponse post(BodyParams params) throws CommandException, JsonParseException {
        return METHOD_NOT_ALLOWED;
    }

    public HttpResponse put(String id, BodyParams params) throws CommandException, JsonParseException {
        return METHOD_NOT_ALLOWED;
    }

    public HttpResponse delete(String id, QueryParams params) throws CommandException, JsonParseException {
        return METHOD_NOT_ALLOWED;
    }

    /**
     * Returns the shared 204 response with an empty body.
     */
    protected static HttpResponse success() {
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
