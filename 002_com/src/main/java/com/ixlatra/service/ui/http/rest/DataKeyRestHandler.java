/*
 * Reports and unlocks the computer's archive data key. GET copies two flags from the service model
 * into a DataKeyResponse. PUT wraps the required dataPassword in a UseDataPasswordRequestMessage
 * and passes it to UIMessageExchange.answer along with the response class it expects.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.messageHandler.UIMessageExchange;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.google.gson.Gson;

/**
 * The archive data key of this computer. GET tells its state from the service model (bad,
 * update required); PUT {"dataPassword": ...} unlocks a missing key with the data password.
 */
public class DataKeyRestHandler extends ARestHandler {

    private static final long serialVersionUID = 7511342014390785120L;

    private final transient Gson gson = new Gson();

    public DataKeyRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        // Both flags are read from the model at request time, so the answer reflects its current
        // state.
        ServiceModel model = app.getModel();
        DataKeyResponse response = new DataKeyResponse();
        response.secureDataKeyBad = model.isSecureDataKeyBad();
        response.secureDataKeyUpdateRequired = model.isSecureDataKeyUpdateRequired();
        return new HttpResponse(gson.toJson(response));
    }

    @Override
    public HttpResponse put(String id, BodyParams params) {
        // A missing or null dataPassword fails in getString with a 400 before any message is sent.
        UseDataPasswordRequestMessage request = new UseDataPasswordRequestMessage(params.getString("dataPassword"));
        return UIMessageExchange.answer(app, request, UseDataPasswordResponseMessage.class);
    }

    private static final class DataKeyResponse extends ARestResponse {
        private boolean secureDataKeyBad;
        private boolean secureDataKeyUpdateRequired;
    }
}
