/*
 * Checks a private data password sent by POST and counts each outcome in a shared login monitor.
 * The POST builds a data password request and hands it to checkPassword. That method refuses at
 * once while the monitor is locked out. Otherwise it forwards the request to the UI controller
 * through the message exchange, inspects the JSON reply for errors, and reports failure or success
 * to the monitor before returning the reply unchanged.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.LoginMonitor;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.messageHandler.UIMessageExchange;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.DataPasswordRequestMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Protects the archives with a private data password: POST {"dataPassword": ...}. A wrong try
 * counts in the login monitor; while it locks out, the request is refused with 429.
 */
public class PrivatePasswordDataKeyRestHandler extends ARestHandler {

    private static final long serialVersionUID = -6400478203770366040L;

    /**
     * Supplied from outside, so its count and lockout can be shared with whoever else holds it.
     */
    private final transient LoginMonitor loginMonitor;

    public PrivatePasswordDataKeyRestHandler(CPService app, HttpTokenAuthorizer httpAuth, LoginMonitor loginMonitor) {
        super(app, httpAuth);
        this.loginMonitor = loginMonitor;
    }

    @Override
    public HttpResponse post(BodyParams params) {
        return checkPassword(app, loginMonitor, new DataPasswordRequestMessage(params.getString("dataPassword"), true),
                DataPasswordResponseMessage.class);
    }

    /**
     * Sends a password check to the UI controller under the login monitor's count.
     */
    static HttpResponse checkPassword(CPService app, LoginMonitor monitor, com.renrilin.messaging.IMessage request,
            Class<? extends AbstractServiceResponseMessage> responseType) {
        // While locked out, the request is never forwarded and the monitor is not touched. The 429
        // body carries only the lockout end, for example {"lockedOutUntil": ...}.
        if (monitor.isLockedOut()) {
            JsonObject o = new JsonObject();
            o.addProperty("lockedOutUntil", monitor.getLockedOutUntil());
            return new HttpResponse(429, o.toString());
        }
        HttpResponse answer = UIMessageExchange.answer(app, request, responseType);
        // Only a 200 reply is inspected. Any other status is returned as is and leaves the
        // monitor's count unchanged.
        if (answer.getStatus() == 200) {
            JsonObject reply = JsonParser.parseString(answer.getBody()).getAsJsonObject();
            // A missing or empty errors array counts as success. One or more entries count as a
            // failed try.
            boolean failed = reply.has("errors") && reply.getAsJsonArray("errors").size() > 0;
            if (failed) {
                monitor.failed();
            } else {
                monitor.succeeded();
            }
        }
        return answer;
    }
}
