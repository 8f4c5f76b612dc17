package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.google.gson.Gson;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands a UI message that came over HTTP to the service's UI receiver, as if a messaging client
 * had sent it, and waits for the reply it sends back on the request's session. For the time of
 * one exchange that session is one of the UI server's sessions, keyed as a desktop's, so a reply
 * the service sends later by session id reaches it.
 */
public final class UIMessageExchange {

    public static final long DEFAULT_TIMEOUT_MILLIS = 30000L;

    /** The application code of an HTTP caller's session. */
    private static final String APP_CODE = "HTTP";

    private static final AtomicLong nextSessionId = new AtomicLong(-1L);

    private static final Gson gson = new RestJsonBuilder().create();

    private final BlockingQueue<IMessage> replies = new LinkedBlockingQueue<IMessage>();

    private final Session session = new Session(nextSessionId.getAndDecrement(), new ReplySender());

    private UIMessageExchange() {
        session.put(UISession.Property.APP_CODE, APP_CODE);
        session.put(UISession.Property.MESSAGE_TYPE_KEY, IServiceMessage.class);
        session.put(UISession.Property.UICLIENT_SESSION_ID, Long.valueOf(session.getSessionId()));
        // a broadcast to every client is no reply to the request
        session.put(UISession.Property.NO_BROADCAST, Boolean.TRUE);
    }

    /**
     * @return the reply of the class the request's {@link ResponseType} names (any reply if it
     *         names none), or null if none came within the timeout
     */
    public static IMessage exchange(UIServer receiver, IMessage request, long timeoutMillis) throws InterruptedException {
        ResponseType type = request.getClass().getAnnotation(ResponseType.class);
        return new UIMessageExchange().run(receiver, request, type == null ? IMessage.class : type.value(), timeoutMillis);
    }

    public static IMessage exchange(UIServer receiver, IMessage request, Class<?> responseType, long timeoutMillis)
            throws InterruptedException {
        return new UIMessageExchange().run(receiver, request, responseType, timeoutMillis);
    }

    /**
     * @return the replies of that class the receiver sent while it handled the request on this
     *         thread (a request answered once per destination gets all its answers)
     */
    public static List<IMessage> collect(Object receiver, IMessage request, Class<?> responseType) {
        UIMessageExchange exchange = new UIMessageExchange();
        request.setSession(exchange.session);
        MessageReceiverProxy.dispatch(receiver, request);
        List<IMessage> list = new ArrayList<IMessage>();
        for (IMessage m : exchange.replies) {
            if (responseType.isInstance(m)) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Sends the request to the service's UI controller and answers with its reply as JSON, or
     * 504 when none came in time.
     */
    public static HttpResponse answer(CPService app, IMessage request, Class<?> responseType) {
        try {
            IMessage reply = exchange(app.getUI(), request, responseType, DEFAULT_TIMEOUT_MILLIS);
            return reply == null ? new HttpResponse(504, "") : new HttpResponse(gson.toJson(reply));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new HttpResponse(503, "");
        }
    }

    private IMessage run(UIServer receiver, IMessage request, Class<?> responseType, long timeoutMillis)
            throws InterruptedException {
        receiver.getSessions().add(session);
        try {
            request.setSession(session);
            MessageReceiverProxy.dispatch(receiver, request);
            long end = Time.getNowInMillis() + timeoutMillis;
            long left;
            while ((left = end - Time.getNowInMillis()) > 0) {
                IMessage reply = replies.poll(left, TimeUnit.MILLISECONDS);
                if (reply != null && responseType.isInstance(reply)) {
                    return reply;
                }
            }
            return null;
        } finally {
            receiver.getSessions().remove(session);
        }
    }

    private final class ReplySender implements IMessageSender {
        private long lastRead;
        private long lastWrite;

        public boolean sendMessage(IMessage message) {
            lastWrite = Time.getNowInMillis();
            return replies.offer(message);
        }

        public boolean sendMessageWithoutBlocking(IMessage message) {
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
            replies.clear();
        }
    }
}
