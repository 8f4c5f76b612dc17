package com.ixlatra.service.ui.http;

/**
 * What a handler answers: a status and a JSON body (may be empty).
 */
public class HttpResponse {

    private final int status;
    private final String body;

    public HttpResponse(String body) {
        this(200, body);
    }

    public HttpResponse(int status, String body) {
        this.status = status;
        this.body = body == null ? "" : body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "HttpResponse[" + status + ", " + body.length() + " chars]";
    }
}
