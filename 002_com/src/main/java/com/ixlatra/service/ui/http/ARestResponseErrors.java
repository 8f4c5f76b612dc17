package com.ixlatra.service.ui.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The JSON body of a refused request: {"errors":[message]}, as ARestResponse writes its errors.
 */
final class ARestResponseErrors {

    private ARestResponseErrors() {
    }

    static String json(String message) {
        JsonObject o = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(message);
        o.add("errors", errors);
        return o.toString();
    }
}
