/*
 * Abstract peer controller that owns a single Peer created for this computer's guid, registers
 * itself on it as both agent and event listener, and keeps its backup listening address in step
 * with the app settings. start must run first; before that and after stop, peer is null and most
 * methods return 0, false, NONE or null. Connection state comes from each remote peer's Session,
 * where the VALID flag and the VERSION entry decide whether a link counts as connected and which
 * disconnected code is reported. Subclasses supply startUp, onJoined and the keep-alive and
 * version receivers.
 */
package com.ixlatra.common.peer;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.peer.message.VersionMessage;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.IPeerListener;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.KeepAliveMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractPeerController implements IPeerAgent, IPeerListener {
    private static final Logger log = Logger.getLogger(AbstractPeerController.class.getName());
    
    /**
     * Each key is prefixed with this interface's full name, so it stays distinct from plain keys
     * such as "REMOTE_PEER"; only VALID, VERSION and REQUEST are used in this class.
     */
    public static interface SessionKeys {
        public static final String VALID = SessionKeys.class.getName() + ".VALID";
        public static final String VERSION = SessionKeys.class.getName() + ".VERSION";
        public static final String REQUEST = SessionKeys.class.getName() + ".REQUEST";
        public static final String LOGGED_IN = SessionKeys.class.getName() + ".LOGGED_IN";
        public static final String AUTO_REGISTER = SessionKeys.class.getName() + ".AUTO_REGISTER";
        public static final String LDAP_REQUIRED = SessionKeys.class.getName() + ".LDAP_REQUIRED";
    }

    /**
     * Null until start and again after stop; every public method checks it, and connect reads it
     * once into a local variable.
     */
    protected Peer peer;

    protected final IBackupApp app;

    protected AbstractPeerController(IBackupApp app) {
        this.app = app;
    }

    /**
     * Order matters: the listener and agent are registered before any listening begins, and
     * setLocation runs before updateListen.
     */
    public void start() throws PeerException {

        // create the peer
        peer = PeerFactory.getInstance().create(app.getMyComputer().getGuid());
        peer.addListener(this, PeerEvent.class);

        try {
            // A duplicate agent is turned into an unchecked exception, so start only declares
            // PeerException.
            peer.addAgent(this);
        } catch (AgentExistsException e) {
            throw new DebugRuntimeException("Unable to start peer controller, " + e.getMessage());
        }

        // listen for backup
        PeerLocation loc = app.getListenLocation();
        // Setting the location first makes it equal the app location inside updateListen, so the
        // first call cancels nothing unless listening is disabled.
        peer.setLocation(loc);
        updateListen();

    }

    /**
     * Safe to call more than once: a second call finds peer null and returns at once.
     */
    public void stop() {
        if (peer == null) {
            return;
        }
        log.info("Closing peer=" + peer);
        peer.close();
        peer = null;

        try {
            // Pauses 100 ms after closing; if interrupted, the interrupt flag is restored so
            // callers can still see it.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        SystemOut.info(getClass(), "stop", "PeerController stopped.");
    }

    public void updateListen() throws PeerException {
        if (peer == null) {
            return;
        }
        // backup
        PeerLocation loc = app.getListenLocation();
        // The current listen is cancelled when backup listening is off or the configured location
        // differs from the peer's. The old address is captured before cancelling so the log shows
        // where listening stopped. Example: settings unchanged with listening on means no cancel,
        // and listen(loc) is called again.
        if (!app.isListenForBackup() || !loc.equals(peer.getLocation())) {
            String cancelAddress = peer.getLocation().getFullAddress();
            boolean cancel = peer.cancelListen();
            if (cancel) {
                log.info("STOP listening on " + cancelAddress);
            }
        }
        if (app.isListenForBackup()) {
            peer.listen(loc);
            log.info("Backup LISTENING on " + loc);
        }
    }

    public abstract void startUp(Session session) throws AgentStartUpException;

    public void tearDown(Session session) throws AgentTearDownException {
    }

    /**
     * The message is stored under REQUEST in the session before sending, so it stays there even
     * when sending fails. An unavailable peer is logged at fine level and other peer errors as
     * warnings; both return false.
     */
    public boolean sendMessage(RemotePeer recipient, IMessage message) {
        try {
            Session session = recipient.getSession();
            if (session != null)
                session.put(SessionKeys.REQUEST, message);
            recipient.sendMessage(message);
            return true;
        } catch (PeerUnavailableException e) {
            log.fine("Peer unavailable while sending message to peer=" + recipient + ", message="
                    + message.getClass().getName());
        } catch (PeerException e) {
            log.log(Level.WARNING, "Unable to send message to peer=" + recipient + ", message="
                    + message.getClass().getName() + " : " + e, e);
        }
        return false;
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message) {
        return sendRequest(recipient, message, (IMessageReceiverProxyTarget) null, (Object) null);
    }

    /**
     * A context that implements IMessageReceiverProxyTarget is also used as the reply receiver;
     * otherwise no receiver is passed and the context is only carried along.
     */
    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, Object context) {
        if (context instanceof IMessageReceiverProxyTarget) {
            return sendRequest(recipient, message, (IMessageReceiverProxyTarget) context, context);
        } else {
            return sendRequest(recipient, message, (IMessageReceiverProxyTarget) null, context);

        }
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, IMessageReceiverProxyTarget receiver,
            Object context) {
        // Unlike sendMessage, a null recipient is handled here by returning false.
        if (recipient == null) {
            log.log(Level.WARNING, "Unable to send request to recipient, recipient doesn't exist.");
            return false;
        }
        try {
            Session session = recipient.getSession();
            if (session != null) {
                session.put(SessionKeys.REQUEST, message);
            }
            recipient.sendRequest(message, receiver, context);
            return true;
        } catch (PeerUnavailableException e) {
            log.fine("Peer unavailable while sending request to peer=" + recipient + ", message="
                    + message.getClass().getName());
        } catch (PeerException e) {
            log.log(Level.WARNING, "Unable to send message to peer, " + e.getMessage() + " : "
                    + message.getClass().getName() + " : " + recipient, e);
        }
        return false;
    }

    /**
     * True only when getConnectedTimeInMillis reports a positive time, which needs both a live
     * link and a session marked VALID.
     */
    public boolean isConnected(long uid) {
        long time = getConnectedTimeInMillis(uid);
        return time > 0;
    }

    public long getConnectedTimeInMillis(long guid) {
        // A guid below 1 is never a valid remote peer here and yields 0, the same as "not
        // connected".
        if (guid < 1L || peer == null) {
            return 0;
        }
        RemotePeer p = peer.getPeerList().getPeer(guid);
        if (p != null) {
            Session session = p.getSession();
            if (session != null) {
                Boolean valid = (Boolean) session.get(SessionKeys.VALID);
                return (valid != null && valid && p.isConnected()) ? p.getConnectedTime() : 0;
            }
        }
        return 0;
    }

    /**
     * Decision order: no peer or unknown guid gives NONE; no live link or no session gives
     * UNREACHABLE if any connect attempt was made, else NONE; VALID true gives CONNECTED;
     * otherwise a stored VERSION is compared with ours. Example: ours 4 and theirs 5 gives
     * NEW_VERSION, while theirs 4 or 3 gives OLD_VERSION, because equal versions are not "newer".
     */
    public IComputer.DisconnectedCode getDisconnectedCode(long guid) {
        if (guid < 1L || peer == null) {
            return IComputer.DisconnectedCode.NONE;
        }
        RemotePeer lPeer = peer.getPeerList().getPeer(guid);
        if (lPeer == null) {
            return IComputer.DisconnectedCode.NONE;
        }
        Session session = lPeer.getSession();
        if (!lPeer.isConnected() || session == null) {
            return (lPeer.getConnectAttempts() > 0) ? IComputer.DisconnectedCode.UNREACHABLE : IComputer.DisconnectedCode.NONE;
        }
        Boolean valid = (Boolean) session.get(SessionKeys.VALID);
        Long theirVersion = (Long) session.get(SessionKeys.VERSION);
        if (valid != null && valid && lPeer.isConnected()) {
            return IComputer.DisconnectedCode.CONNECTED;
        } else if (theirVersion != null) {
            long ourVersion = CPVersion.getVersion();
            boolean theyAreNewer = (ourVersion < theirVersion);
            return theyAreNewer ? IComputer.DisconnectedCode.NEW_VERSION : IComputer.DisconnectedCode.OLD_VERSION;
        } else {
            return IComputer.DisconnectedCode.NONE;
        }
    }

    /**
     * A retry time is reported only for a known peer that is currently disconnected; otherwise 0.
     */
    public long getNextRetryTime(long guid) {
        if (guid < 1L || peer == null) {
            return 0;
        }
        RemotePeer p = peer.getPeerList().getPeer(guid);
        return (p != null && p.isDisconnected()) ? p.getNextRetryTime() : 0;
    }

    public boolean connect(long guid) {
        return connect(guid, 0);
    }

    /**
     * With a wait of 0 or less, connect only asks for a connection and returns false without
     * checking whether the peer is already connected.
     */
    public boolean connect(long guid, long maxWaitTimeInMillis) {
        final Peer current = peer;
        if (guid < 1L || current == null) {
            return false;
        }
        boolean connected = false;
        // Try to connect.
        RemotePeer p = current.getPeerList().getPeer(guid);
        if (p != null) {
            p.connectAsap();
            // Wake the peerlist in case it's sleeping.
            current.getPeerList().wakeup();
            // Polls every 100 ms until the peer is connected and VALID or the wait runs out, and
            // asks again once more than 1000 ms have passed since the last request. Example: a
            // 3000 ms wait gives about 30 polls, with repeat requests near 1.1 s and 2.2 s.
            if (maxWaitTimeInMillis > 0) {
                // the time between retries.
                final long retryDelay = 1000;
                // total time allowed to wait before we return disconnected
                final long waitTime = maxWaitTimeInMillis;
                // the time we started waiting for a connection
                long start = System.currentTimeMillis();
                // total time waited
                long waited = 0;
                // the last time a connection attempt was made
                long retry = System.currentTimeMillis();
                // block for a connection or a timeout
                while (!(connected = isConnected(p)) && (waited = System.currentTimeMillis() - start) < waitTime) {
                    ThreadUtils.delay(100);
                    if ((System.currentTimeMillis() - retry) > retryDelay) {
                        p.connectAsap();
                        // Wake the peerlist in case it's sleeping.
                        current.getPeerList().wakeup();
                        retry = System.currentTimeMillis();
                    }
                }
                log.fine("... connect, waited=" + waited + ", connected=" + connected + ", "  + p);
            }
        }
        return connected;
    }

    /**
     * Checks whether the peer is connected and its session is marked valid.
     * 
     * @param p
     * @return true if the peer is valid, false else
     */
    private boolean isConnected(RemotePeer p) {
        if (p.isConnected()) {
            Boolean connected = (Boolean) p.getSession().get(SessionKeys.VALID);
            if ((connected != null) && connected.booleanValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disconnects the remote peer with the given guid.
     * 
     * @param guid
     * @return true if the peer was found
     */
    public boolean disconnect(long guid) {
        if (peer == null) {
            return false;
        }
        // The guid is not range-checked here; an unknown guid simply finds no peer and returns
        // false.
        RemotePeer p = peer.getPeerList().getPeer(guid);
        if (p != null) {
            p.disconnect();
            return true;
        }
        return false;
    }

    public RemotePeer getRemotePeer(long uid) {
        return peer != null ? peer.getPeerList().getPeer(uid) : null;
    }

    protected RemotePeer getRemotePeer(Message message) {
        // Reads the remote peer that the session stored under the plain "REMOTE_PEER" key; the
        // cast fails if another type is stored there.
        return (RemotePeer) message.getSession().get("REMOTE_PEER");
    }

    protected abstract void onJoined(RemotePeer remotePeer);

    // --- PEER LISTENER
    
    public void handleEvent(ConnectedEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });
    }

    public void handleEvent(JoinEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });
        RemotePeer remotePeer = event.getTargetPeer();
        // Join handling is left entirely to the subclass through onJoined.
        onJoined(remotePeer);
    }

    public void handleEvent(DisconnectedEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });
        final RemotePeer remotePeer = event.getTargetPeer();
        if (log.isLoggable(Level.FINER)) {
            log.finer("DISCONNECTED - " + remotePeer);
        }
        // tell backup we disconnected
        app.getBackup().disconnect(remotePeer.getGuid(), event.getSession());
    }

    public void handleEvent(ConnectingEvent event) {

    }

    // --- MESSAGE RECEIVER

    /**
     * Called for every received message.
     */
    public void receiveMessage(IMessage message) {
        // no-op by default.
    }

    // --- KEEPALIVE AND VERSION RECEIVERS
    public abstract void receiveMessage(KeepAliveMessage message);

    public abstract void receiveMessage(VersionMessage m);

    /**
     * Does nothing until start has created the peer.
     */
    public void log() {
        if (peer != null) {
            peer.log();
        }
    }
}
