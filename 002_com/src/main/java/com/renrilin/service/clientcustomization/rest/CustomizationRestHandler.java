/*
 * Exposes the stored customization map over REST by delegating to the customization service. GET
 * reads the whole map on each call and either serializes all of it or picks one key named by the
 * path id. PUT turns the JSON body into a key-to-text map, refusing nested values, and passes it
 * to update. The merged map that update returns becomes the response.
 */
package com.renrilin.service.clientcustomization.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.renrilin.service.clientcustomization.CustomizationUniversalService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client customization: GET gives all values (GET /KEY one), PUT {"key": "value", ...} sets
 * values (null removes one) and answers the new map.
 */
public class CustomizationRestHandler extends ARestHandler {

    private static final long serialVersionUID = 8129412519624342811L;

    private final transient Gson gson = new Gson();

    public CustomizationRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    private static CustomizationUniversalService customization() {
        return DependencyInjectionBridge.getDependency(CustomizationUniversalService.class);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        Map<String, String> map = customization().getCustomizations();
        if (id == null) {
            return new HttpResponse(gson.toJson(map));
        }
        // A key that is absent answers 404 with an empty body. A present value is serialized as a
        // JSON string, e.g. Welcome becomes "Welcome" in quotes.
        return map.containsKey(id) ? new HttpResponse(gson.toJson(map.get(id))) : new HttpResponse(404, "");
    }

    @Override
    public HttpResponse put(String id, BodyParams params) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<String, JsonElement> e : params.getJson().entrySet()) {
            JsonElement v = e.getValue();
            // Objects and arrays are refused before update runs, so a body like {"a": "x", "b":
            // [1]} stores nothing at all.
            if (!v.isJsonNull() && !v.isJsonPrimitive()) {
                throw new BadRequestException(e.getKey() + " must be a plain value");
            }
            // Numbers and booleans are kept as their text, e.g. 5 becomes "5". A JSON null becomes
            // a Java null, which update treats as removing that key.
            values.put(e.getKey(), v.isJsonNull() ? null : v.getAsString());
        }
        return new HttpResponse(gson.toJson(customization().update(values)));
    }
}
