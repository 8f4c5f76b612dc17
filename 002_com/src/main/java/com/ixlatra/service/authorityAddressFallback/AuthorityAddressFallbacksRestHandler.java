/*
 * Exposes the fallback list held by the service model over REST: GET serializes the current list,
 * and POST adds an entry, persists the model only when the list changed, and answers with the
 * whole list either way.
 */
package com.ixlatra.service.authorityAddressFallback;

import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.google.gson.Gson;

/**
 * The fallback addresses of the authority kept in the service model: GET lists them; POST
 * {"address": ..., "secondaryAddress": ...} adds one (201, or 200 if it was known) and saves the
 * model.
 */
public class AuthorityAddressFallbacksRestHandler extends ARestHandler {

    private static final long serialVersionUID = -4733212707419960930L;

    private final transient Gson gson = new Gson();

    public AuthorityAddressFallbacksRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        return new HttpResponse(gson.toJson(app.getModel().getFallbacks().getFallbacks()));
    }

    @Override
    public HttpResponse post(BodyParams params) {
        AuthorityFallbacks fallbacks = app.getModel().getFallbacks();
        // The secondary address is optional, and addFallback reports whether the list changed;
        // that one flag decides both the save and the status code.
        boolean added = fallbacks.addFallback(params.getString("address"), params.getStringOptional("secondaryAddress"));
        if (added) {
            // Saving only on a change means a repeated POST of a known address leaves the stored
            // model untouched.
            app.getModel().save();
        }
        return new HttpResponse(added ? 201 : 200, gson.toJson(fallbacks.getFallbacks()));
    }
}
