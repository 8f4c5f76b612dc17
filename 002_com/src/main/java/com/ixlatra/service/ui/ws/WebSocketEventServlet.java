/*
 * Serves a web socket endpoint that streams the service's UI events. At upgrade the servlet's
 * creator reads the token from the header, or failing that the auth parameter. A request without a
 * valid token gets 401 and no socket. On connect, each EventSocket sends the application status.
 * Then it registers a UI controller session with itself as that session's sender. From then on the
 * controller sends messages through sendMessage, which forwards only web socket event messages. On
 * close the session is removed, and later sends throw MessagingClosed so the sender learns the
 * client is gone.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.app.ApplicationStatusMessageBuildCmd;
import com.renrilin.utils.Time;
import com.google.gson.Gson;

import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pushes the service's UI events to web socket clients (/v0/wsevent). A client connects with its
 * auth token (header or auth parameter); it first gets the application status, then every
 * {@link IWebSocketEventMessage} the UI controller broadcasts, each as JSON.
 */
public class WebSocketEventServlet extends JettyWebSocketServlet {

    private static final long serialVersionUID = -1851106606520255217L;

    private static final Logger log = LoggerFactory.getLogger(WebSocketEventServlet.class, "UI:: ");

    /**
     * Each socket's session gets the next lower negative id: -1000000, then -1000001, and so on.
     */
    private static final AtomicLong nextSessionId = new AtomicLong(-1000000L);

    static final Duration IDLE_TIMEOUT = Duration.ofMinutes(10);

    private final transient UIController ui;
    private final transient HttpTokenAuthorizer httpAuth;
    private final transient IClientRuntimeService runtime;
    private final transient Gson gson = new RestJsonBuilder().create();

    public WebSocketEventServlet(UIController ui, HttpTokenAuthorizer httpAuth, IClientRuntimeService runtime) {
        this.ui = ui;
        this.httpAuth = httpAuth;
        this.runtime = runtime;
    }

    @Override
    protected void configure(JettyWebSocketServletFactory factory) {
        // Applies to every socket this factory creates. A connection idle this long is closed by
        // Jetty.
        factory.setIdleTimeout(IDLE_TIMEOUT);
        factory.setCreator((request, response) -> {
            // The token is checked once, at upgrade. An open socket is not checked again.
            if (!httpAuth.isAuthorized(token(request))) {
                try {
                    response.sendError(401, "A valid auth token is required");
                } catch (IOException e) {
                    log.debug("Unable to refuse a web socket", e);
                }
                // Returning null from the creator means no socket is made for this request.
                return null;
            }
            return new EventSocket();
        });
    }

    private static String token(JettyServerUpgradeRequest request) {
        // The header wins, so the auth parameter is ignored whenever the header is present.
        String header = request.getHeader(IHttpConstants.AUTH_HEADER);
        if (header != null) {
            String prefix = IHttpConstants.AUTH_SCHEME + " ";
            // The scheme prefix is matched case-insensitively and stripped. For example, the
            // scheme name, a space and " abc " gives "abc". A header without the prefix is used
            // whole, trimmed.
            return header.regionMatches(true, 0, prefix, 0, prefix.length()) ? header.substring(prefix.length()).trim() : header.trim();
        }
        List<String> values = request.getParameterMap().get(IHttpConstants.AUTH_PARAM);
        // Only the first value of a repeated parameter is used, and it is not trimmed.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * One client: while it is open, a messaging session of the UI controller stands for it, so
     * the controller's broadcasts of web socket events reach it.
     */
    final class EventSocket implements WebSocketListener, IMessageSender {

        /**
         * Volatile because Jetty callbacks set and clear it, while sends read it from whichever
         * thread the controller uses.
         */
        private volatile org.eclipse.jetty.websocket.api.Session socket;
        /**
         * Null until onWebSocketConnect has built it.
         */
        private Session session;
        private long lastRead;
        private long lastWrite;

        @Override
        public void onWebSocketConnect(org.eclipse.jetty.websocket.api.Session socket) {
            // Set before the status is sent, because send does nothing while the socket is null.
            this.socket = socket;
            // Sent before the session is registered, so the status is always the first message the
            // client gets.
            send(gson.toJson(runtime.run(new ApplicationStatusMessageBuildCmd())));
            session = new Session(nextSessionId.getAndDecrement(), this);
            // Tags the session with the message type it is meant for.
            session.put(UISession.Property.MESSAGE_TYPE_KEY, IWebSocketEventMessage.class);
            ui.getSessions().add(session);
            log.debug("Web socket client connected: {}", socket.getRemoteAddress());
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            // The session may still be null if the client closes before connect finished.
            if (session != null) {
                ui.getSessions().remove(session);
            }
            // After this, sendMessage throws MessagingClosed.
            socket = null;
            log.debug("Web socket client closed: {} {}", statusCode, reason);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            log.debug("Web socket error", cause);
        }

        @Override
        public void onWebSocketText(String message) {
            // Incoming text is ignored except that it marks the last read time.
            lastRead = Time.getNowInMillis();
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            lastRead = Time.getNowInMillis();
        }

        private void send(String json) {
            // Reads the volatile field once, so a close that clears it during the send cannot
            // cause a null access.
            org.eclipse.jetty.websocket.api.Session s = socket;
            if (s != null && s.isOpen()) {
                // Starts an asynchronous send with no callback, so a failed delivery goes
                // unreported here. The write time marks the start of the send.
                s.getRemote().sendString(json, null);
                lastWrite = Time.getNowInMillis();
            }
        }

        public boolean sendMessage(IMessage message) throws MessagingClosed {
            // A null socket means the socket closed or never connected, and the exception signals
            // that.
            if (socket == null) {
                throw new MessagingClosed("The web socket is closed");
            }
            if (message instanceof IWebSocketEventMessage) {
                send(((IWebSocketEventMessage) message).toJson());
                return true;
            }
            // Messages of any other type are skipped and report false. An event still reports true
            // if the socket closed between the check and the send.
            return false;
        }

        public boolean sendMessageWithoutBlocking(IMessage message) throws MessagingClosed {
            // Sending never blocks here, so this is the same call as sendMessage.
            return sendMessage(message);
        }

        public long getLastReadTime() {
            return lastRead;
        }

        public void setLastReadTime(long lastReadTime) {
            lastRead = lastReadTime;
        }

        public long getLastWriteTime() {
            return lastWrite;
        }

        public void setLastWriteTime(long lastWriteTime) {
            lastWrite = lastWriteTime;
        }

        public double getReadRateInBytesPerSec() {
            // Rates are not measured, so all four rate getters report 0.
            return 0;
        }

        public double getAverageReadRateInBytesPerSec() {
            return 0;
        }

        public double getWriteRateInBytesPerSec() {
            return 0;
        }

        public double getAverageWriteRateInBytesPerSec() {
            return 0;
        }

        public void close() {
            org.eclipse.jetty.websocket.api.Session s = socket;
            if (s != null) {
                // Closing the Jetty session leads to onWebSocketClose, which removes the UI
                // session.
                s.close();
            }
        }
    }
}
