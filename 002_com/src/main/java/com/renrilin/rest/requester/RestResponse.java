/*
 * Holds a response's status code and body, both fixed at construction; toString shows only the
 * status, so logging a response leaves the body out.
 */
package com.renrilin.rest.requester;

/**
 * The answer to a REST request.
 */
public class RestResponse {

    private final int status;
    private final String body;

    public RestResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "RestResponse[status=" + status + "]";
    }
}
