/*
 * Wraps a request body as a JSON object and gives typed getters for its fields. All getters go
 * through get, which uses has, so a field holding JSON null is treated as absent. The Optional
 * getters return null in that case, while the required versions turn null into a
 * BadRequestException that names the field. Bad types become BadRequestException too, but
 * malformed JSON escapes the constructor as a JsonParseException.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.ui.http.BadRequestException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The JSON object body of a POST or PUT request (an empty body is an empty object).
 */
public class BodyParams {

    private final JsonObject json;

    /**
     * A null, empty or whitespace-only body becomes an empty object, so every has call returns
     * false.
     */
    public BodyParams(String body) throws JsonParseException {
        if (body == null || body.trim().isEmpty()) {
            json = new JsonObject();
        } else {
            JsonElement e = JsonParser.parseString(body);
            // Valid JSON that is not an object, such as [1] or "x", is rejected with a 400.
            if (!e.isJsonObject()) {
                throw new BadRequestException("The body must be a JSON object");
            }
            json = e.getAsJsonObject();
        }
    }

    public JsonObject getJson() {
        return json;
    }

    public boolean has(String name) {
        // For example, {"a": null} gives has("a") false, the same as a missing key.
        return json.has(name) && !json.get(name).isJsonNull();
    }

    /**
     * The whole body as an object of the class.
     */
    public <T> T as(Gson gson, Class<T> type) {
        return gson.fromJson(json, type);
    }

    private JsonElement get(String name) {
        return has(name) ? json.get(name) : null;
    }

    public String getStringOptional(String name) {
        JsonElement e = get(name);
        return e == null ? null : e.getAsString();
    }

    public String getString(String name) {
        String value = getStringOptional(name);
        if (value == null) {
            throw new BadRequestException(name + " is required");
        }
        return value;
    }

    /**
     * Gson's getAsLong also parses numeric strings, so "12" gives 12. "abc" fails with
     * NumberFormatException, and a non-numeric element fails with one of the other two exceptions.
     * Each case becomes a 400.
     */
    public Long getLongOptional(String name) {
        JsonElement e = get(name);
        try {
            return e == null ? null : Long.valueOf(e.getAsLong());
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException ex) {
            throw new BadRequestException(name + " must be a number", ex);
        }
    }

    public long getLong(String name) {
        Long value = getLongOptional(name);
        if (value == null) {
            throw new BadRequestException(name + " is required");
        }
        return value;
    }

    public Integer getIntegerOptional(String name) {
        Long value = getLongOptional(name);
        // Narrowed with intValue after being read as a long.
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    public Boolean getBooleanOptional(String name) {
        JsonElement e = get(name);
        if (e == null) {
            return null;
        }
        // Objects and arrays are rejected. A primitive goes through Boolean.valueOf, so only
        // "true" in any case gives true, while "yes" or 1 gives false.
        if (!e.isJsonPrimitive()) {
            throw new BadRequestException(name + " must be true or false");
        }
        return Boolean.valueOf(e.getAsString());
    }

    public boolean getBoolean(String name) {
        Boolean value = getBooleanOptional(name);
        if (value == null) {
            throw new BadRequestException(name + " is required");
        }
        return value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
