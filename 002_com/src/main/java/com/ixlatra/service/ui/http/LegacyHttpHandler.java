package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.messageHandler.UIMessageExchange;
import com.ixlatra.service.ui.message.IHttpNoAuthLegacyMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IMessage;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;

/**
 * The older UI messages over HTTP: POST /v0/MessageName with the message as JSON. The message
 * goes to the service's UI controller as if a messaging client had sent it; its reply is the
 * answer. Only messages marked {@link IHttpNoAuthLegacyMessage} are taken without a token.
 */
public class LegacyHttpHandler extends AHttpHandler {

    private static final long serialVersionUID = 2279214460932262806L;

    static final String MESSAGE_PACKAGE = "com.ixlatra.service.ui.message.";

    private final transient Gson gson = new RestJsonBuilder().excludeFields("session").create();

    public LegacyHttpHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) {
        // checked in handle, once the message type is known
    }

    @Override
    protected HttpResponse handle(HttpServletRequest request) throws Exception {
        if (!"POST".equals(request.getMethod())) {
            return new HttpResponse(405, "");
        }
        Class<? extends IMessage> type = messageType(request.getPathInfo());
        if (!IHttpNoAuthLegacyMessage.class.isAssignableFrom(type)) {
            httpAuth.checkAuthorized(request);
        }
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        IMessage message = gson.fromJson(body.isBlank() ? "{}" : body, type);
        IMessage reply = UIMessageExchange.exchange(app.getUI(), message, UIMessageExchange.DEFAULT_TIMEOUT_MILLIS);
        if (reply == null) {
            return new HttpResponse(504, "");
        }
        return new HttpResponse(gson.toJson(reply));
    }

    static Class<? extends IMessage> messageType(String pathInfo) {
        String name = pathInfo == null ? "" : pathInfo.replaceAll("^/+|/+$", "");
        if (!name.matches("[A-Za-z][A-Za-z0-9]*")) {
            throw new BadRequestException("A message name is required");
        }
        try {
            Class<?> type = Class.forName(MESSAGE_PACKAGE + name);
            if (IMessage.class.isAssignableFrom(type) && !type.isInterface()
                    && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
                return type.asSubclass(IMessage.class);
            }
        } catch (ClassNotFoundException e) {
            // answered below
        }
        throw new BadRequestException("No such message: " + name);
    }
}
