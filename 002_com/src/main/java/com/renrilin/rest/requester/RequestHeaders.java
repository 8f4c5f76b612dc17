/*
 * Collects headers in the order first set; a repeated name replaces its value, and header returns
 * this for chaining.
 */
package com.renrilin.rest.requester;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The headers of a request being built.
 */
public class RequestHeaders {

    private final Map<String, String> headers = new LinkedHashMap<>();

    public RequestHeaders header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Map<String, String> asMap() {
        return headers;
    }
}
