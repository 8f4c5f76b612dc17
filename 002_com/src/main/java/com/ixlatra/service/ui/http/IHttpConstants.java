package com.ixlatra.service.ui.http;

/**
 * Names and answers shared by the HTTP handlers.
 */
public interface IHttpConstants {

    /** The request header that carries the auth token: "Authorization: token TOKEN". */
    String AUTH_HEADER = "Authorization";
    String AUTH_SCHEME = "token";
    /** The query parameter that may carry the token instead (web sockets). */
    String AUTH_PARAM = "auth";
    /** Set by a UI that runs on another machine than the service. */
    String REMOTE_UI_HEADER = "X-Remote-UI";

    String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";

    HttpResponse SUCCESS_EMPTY_RESPONSE = new HttpResponse(204, "");
}
