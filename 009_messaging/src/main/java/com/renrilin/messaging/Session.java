package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.net.Inet4Address;
import com.renrilin.utils.Time;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A session is a logical object used to manage messages coming in and going out.
 * It sets messages receivers for messages. The session defines the object scope.
 * 
 */
public class Session {
    private static final Logger log = Logger.getLogger(Session.class.getName());

    public class MessageContext {
        private final IRequestMessage request;

        private final IMessageReceiver messageReceiver;

        private final Object messageReceiverProxyTarget;

        private final Object context;

        /**
         * context object is either an IMessageReceiver or an
         * IMessageReceiverProxyTarget
         * 
         * @param request
         * @param context
         */
        public MessageContext(IRequestMessage request, Object context) {
            this.request = request;
            if (context instanceof IMessageReceiver) {
                this.messageReceiver = (IMessageReceiver) context;
                this.messageReceiverProxyTarget = null;
            } else if (context instanceof IMessageReceiverProxyTarget) {
                this.messageReceiver = null;
                this.messageReceiverProxyTarget = context;
            } else {
                this.messageReceiver = null;
                this.messageReceiverProxyTarget = null;
            }
            this.context = context;
        }

        public MessageContext(IRequestMessage request, Object receiver, Object context) {
            this.request = request;
            // Any receiver that is not an IMessageReceiver, including null, is kept as the proxy
            // target.
            if (receiver instanceof IMessageReceiver) {
                this.messageReceiver = (IMessageReceiver) receiver;
                this.messageReceiverProxyTarget = null;
            } else {
                this.messageReceiver = null;
                this.messageReceiverProxyTarget = receiver;
            }
            this.context = context;
        }

        public IRequestMessage getRequest() {
            return request;
        }

        public IMessageReceiver getMessageReceiver() {
            return messageReceiver;
        }

        public Object getContext() {
            return context;
        }

        /**
         * @return the messageReceiverProxyTarget
         */
        public Object getMessageReceiverProxyTarget() {
            return messageReceiverProxyTarget;
        }
    }

    // Each session receives a unique id,
    // which is potentially picked up (by proxy) by the calling code.
    private final long sessionId;

    // Just to keep track of when we started.
    private final long startedTime;

    /**
     * Each type is always placed before any registered subtype of it. findReceiver scans from the
     * end, so the most specific match wins.
     */
    private final ArrayList<Pair> messageTypes = new ArrayList<Pair>();

    private final Map<Object, Object> container = new HashMap<Object, Object>();

    private IMessageFactory messageFactory;

    private ISessionListener listener;

    // The contract between a session and a sender is that messages arrive in order.
    // When a message send is called, the outgoing bytes are placed on the
    // channel in order.
    private final IMessageSender sender;

    private IMessageProvider messageProvider;

    private Location localLocation;

    private Location remoteLocation;

    private boolean closed;

    private boolean isLocal;

    private Exception startException;

    private boolean direct;

    private boolean receivingMessage;

    public Session(long sessionId, IMessageSender sender) {
        this.sessionId = sessionId;
        this.sender = sender;
        this.startedTime = Time.getNowInMillis();
    }

    public Session(long sessionId, IMessageSender sender, ISessionListener listener) {
        this(sessionId, sender);
        this.listener = listener;
    }

    /**
     * The time since the epoch that this session was created.
     * 
     * @return
     */
    public long getStartedTime() {
        return startedTime;
    }

    // Getters/Setters

    public IMessageFactory getMessageFactory() {
        return messageFactory;
    }

    public void setMessageFactory(IMessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public IMessageProvider getMessageProvider() {
        return messageProvider;
    }

    public void setMessageProvider(IMessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public ISessionListener getSessionListener() {
        return listener;
    }

    public IMessageSender getMessageSender() {
        return sender;
    }

    /**
     * Add a message receiver for a particular type of message. If there is
     * already a message receiver specified for this type of message, it will be
     * replaced.
     * 
     * @param receiver
     *            to use for message handling.
     * @param messageType
     */
    public void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType) {
        // Sanity check to make sure the message type really is a message.
        if (IMessage.class.isAssignableFrom(messageType)) {
            Pair newPair;
            int size = messageTypes.size();
            int i = 0;
            Class<?> foundType = null;
            for (i = 0; i < size; i++) {
                Pair pair = messageTypes.get(i);
                if (messageType.isAssignableFrom(pair.type)) {
                    foundType = pair.type;
                    break;
                }
            }
            newPair = new Pair(messageType, receiver);
            if (foundType != null && foundType.equals(messageType)) {
                // Replace
                messageTypes.set(i, newPair);
            } else {
                messageTypes.add(i, newPair);
            }
        } else {
            throw new ClassCastException("Attempt to receiver for a non-message type: " + messageType);
        }
    }

    /**
     * The session id is the only required element passed from the client to the
     * server so that the server can associate multiple connections to a session.
     * 
     * @return session id
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * @return the most recent time this session read or write bytes.
     */
    public long getLastActivityTime() {
        // Example: read at 1000 and write at 1500 give 1500.
        return Math.max(getLastReadTime(), getLastWriteTime());
    }

    public final long getLastReadTime() {
        return sender.getLastReadTime();
    }

    public final long getLastWriteTime() {
        return sender.getLastWriteTime();
    }

    public boolean isReceivingMessage() {
        return receivingMessage;
    }

    public void receiveMessage(IMessage message) {
        try {
            // The flag is cleared in finally, so a receiver that throws does not leave the session
            // marked as receiving.
            this.receivingMessage = true;
            IMessageReceiver receiver = findReceiver(message);
            if (receiver != null) {
                receiver.receiveMessage(message);
            } else {
                log.warning("**** No receiver assigned for message type " + message.getClass() + ", " + this);
            }
        } finally {
            this.receivingMessage = false;
        }
    }

    /**
     * Sends the message through this session's sender. If the sender is
     * closed, the session is closed as well.
     * 
     * @param message
     * @throws MessagingClosed
     * @throws MessageException
     */
    public final void sendMessage(IMessage message) throws MessagingClosed, MessageException {
        try {
            // The session is attached before sending so the message can be tied back to this
            // session.
            message.setSession(this);
            sender.sendMessage(message);
        } catch (MessagingClosed e) {
            log.fine("MessageSender is closed.  Closing session=" + this);
            this.close();
            throw e;
        }
    }

    /**
     * Do not block if the outgoing queue is full.
     * 
     * @param message
     * @throws MessagingClosed
     * @throws MessageException
     */
    public final void sendMessageWithoutBlocking(IMessage message) throws MessagingClosed, MessageException {
        try {
            message.setSession(this);
            sender.sendMessageWithoutBlocking(message);
        } catch (MessagingClosed e) {
            log.fine("MessageSender is closed.  Closing session=" + this);
            this.close();
            throw e;
        }
    }

    /**
     * Send a request and store its MessageContext in the session under the
     * request id, so the reply can be matched to it.
     * 
     * @param message
     * @throws MessageException
     */
    public void sendRequest(IRequestMessage message) throws MessageException {
        sendRequest(message, null);
    }

    /**
     * The context is stored before sending so a reply that arrives at once can find it. The key is
     * a Long, and getMessageContext uses the same boxed type, so the lookup matches. Nothing in
     * this class removes the entry. Call remove with the same Long key when the reply is done.
     */
    public void sendRequest(IRequestMessage message, Object context) throws MessagingClosed, MessageException {
        MessageContext ctx = new MessageContext(message, context);
        put(new Long(message.getRequestId()), ctx);
        sendMessage(message);
    }

    public void sendRequest(IRequestMessage message, Object receiver, Object context) throws MessagingClosed,
            MessageException {
        MessageContext ctx = new MessageContext(message, receiver, context);
        put(new Long(message.getRequestId()), ctx);
        sendMessage(message);
    }

    public void close() {
        if (!closed) {
            // The flag is set before calling out. When the sender's close calls back into this
            // method, it returns at once instead of recursing.
            closed = true;
            if (messageProvider != null) {
                messageProvider.closeSession(this);
            } else {
                log.warning("Unable to close session, no message provider reference!");
            }
            if (sender != null)
                sender.close();
        }
    }

    /**
     * Store data into the session (e.g. requestId = MessageContext)
     * 
     * @param key
     * @param value
     */
    public void put(Object key, Object value) {
        container.put(key, value);
    }

    /**
     * Add all entries from the Map parameter into session.
     * @param map
     */
    public void putAll(Map<Object, Object> map) {
        container.putAll(map);
    }

    /**
     * Get data from the session
     * 
     * @param key
     * @return
     */
    public Object get(Object key) {
        return container.get(key);
    }

    /**
     * The key must be a Long to match what sendRequest stored; an Integer key would not be found.
     */
    public MessageContext getMessageContext(long requestId) {
        return (MessageContext) get(new Long(requestId));
    }

    public boolean containsKey(Object key) {
        return container.containsKey(key);
    }

    /**
     * Remove data from the session
     * 
     * @param key
     * @return
     */
    public Object remove(Object key) {
        return container.remove(key);
    }

    /**
     * Find the message receiver for this message, searching from the end of
     * the list.
     */
    private IMessageReceiver findReceiver(IMessage message) {
        // The scan runs from the end, so a subtype registered after its supertype takes
        // precedence.
        Class<?> type = message.getClass();
        int size = messageTypes.size();
        for (int i = size - 1; i >= 0; i--) {
            Pair pair = messageTypes.get(i);
            if (pair.type.isAssignableFrom(type)) {
                return pair.receiver;
            }
        }
        return null;
    }

    /**
     * A message type together with the receiver registered for it.
     */
    private class Pair {

        Class<?> type;

        IMessageReceiver receiver;

        Pair(Class<?> type, IMessageReceiver receiver) {
            this.type = type;
            this.receiver = receiver;
        }

    }// Pair

    public Location getLocalLocation() {
        return localLocation;
    }

    public void setLocalLocation(Location location) {
        this.localLocation = location;
    }

    public ILocation getRemoteLocation() {
        return remoteLocation;
    }

    public void setRemoteLocation(Location remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    /**
     * @return the closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * @return the startException
     */
    public synchronized Exception getStartException() {
        return startException;
    }

    /**
     * @param startException
     *            the startException to set
     */
    public synchronized void setStartException(Exception startException) {
        this.startException = startException;
    }

    public boolean isSiteLocal() {
        boolean lan = false;
        if (remoteLocation != null) {
            // 10.0.0.0 - 10.255.255.255 (LAN)
            // 127.0.0.0 - 127.255.255.255 (LOOPBACK)
            // 172.16.0.0 - 172.31.255.255 (LAN)
            // 192.168.0.0 - 192.168.255.255 (LAN)
            try {
                byte[] addr = Inet4Address.getAddress(remoteLocation.getAddress());
                InetAddress ia = InetAddress.getByAddress(addr);
                lan = ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();
            } catch (IOException e) {
                log.warning("Exception calling isSiteLocal()! " + this + ", " + e);
            }
        }
        return lan;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public String toString() {
        StringBuilder b = new StringBuilder("Session[");
        b.append(sessionId);
        b.append(", lat=").append(Time.getTimeString(getLastActivityTime()));
        b.append(", lrt=").append(Time.getTimeString(getLastReadTime()));
        b.append(", lwt=").append(Time.getTimeString(getLastWriteTime()));
        b.append(", closed=").append(closed);
        b.append(", isLocal=").append(isLocal);
        b.append(", receiving=").append(receivingMessage);
        // Direct sessions omit the local and remote locations.
        if (direct) {
            b.append(", DIRECT");
        } else {
            b.append(", local=").append(localLocation);
            b.append(", remote=").append(remoteLocation);
        }
        b.append("]");
        return b.toString();
    }

}
