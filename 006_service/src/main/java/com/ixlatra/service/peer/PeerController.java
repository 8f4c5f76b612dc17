/*
 * Runs this service's side of the peer network: it routes incoming session messages to its
 * receiveMessage overloads or to a separate CPC receiver, keeps the peer list in step with the
 * social network model, and drives the connection to the CPC for login, registration, password
 * changes, alerts and config exchange. startUp must wire the message receivers on a session, and
 * start then copies the configured listen location onto myComputer before the base start runs.
 * After the base start, start re-adds the backup agent, fills the peer list and may auto-register.
 * The lastAutoRegister stopwatch and the autoRegisterCheck field are shared by start, autoRegister
 * and the retry check so that auto-registration attempts do not overlap. Config events for the
 * authority, listenForBackup and location arrive at the handleEvent overloads and re-point the
 * CPC, rebind the listener or re-authorize.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.RemoteServiceConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.ixlatra.common.cps.message.CPSRequestMessage;
import com.ixlatra.common.peer.AbstractPeerController;
import com.ixlatra.common.peer.message.ISourceMessage;
import com.ixlatra.common.peer.message.ITargetMessage;
import com.ixlatra.common.peer.message.RemoteServiceConfigMessage;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.CPCAlertCheck;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.RemotePeerList;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registered as an observer of the social network model, so each change to it reaches modelChanged
 * and is mirrored in the peer list.
 */
public class PeerController extends AbstractPeerController implements IModelObserver {
    private static final Logger log = Logger.getLogger(PeerController.class.getName());
    
    /**
     * A listen address equal to this value, or an empty one, is treated as bound to every
     * interface; getLocalAddress then takes the address from the CPC session instead.
     */
    private static final String ALL_IPS = "0.0.0.0";
    /**
     * Default wait in milliseconds for connectCPC; autoRegister also uses it as the window in
     * which a repeat attempt is skipped.
     */
    private static final long WAIT_FOR_CPC = 30 * 1000; // 30 seconds
    /**
     * Shorter wait in milliseconds, used only when sendAuthorize connects to the CPC before
     * sending a login or registration.
     */
    private static final long WAIT_FOR_CPC_LOGIN = 6 * 1000;

    /**
     * Kept as a field so connectCPC can reset this check's timer when it adds the CPC to the peer
     * list itself.
     */
    private final CPCConnectCheck cpcConnectCheck;
    /**
     * Holds the retry check made by the most recent start; the wrapper registered with
     * SystemWatcher does work only while its own check is the one stored here. Being volatile, a
     * new value is seen by reads made on any thread.
     */
    private volatile CPCAutoRegisterRetry autoRegisterCheck = null;
    /**
     * Null when no auto-registration is pending; autoRegister starts it just before sending and
     * clears it again if sendAuthorize returns an error.
     */
    private Stopwatch lastAutoRegister = null;

    /**
     * Each of the three config listeners wraps this object, so the events reach the matching
     * handleEvent overloads below. The CPC connect, reauthorize and CPC alert checks are added to
     * SystemWatcher once per construction, unlike the retry check, which start replaces.
     */
    public PeerController(LorbeTecService app) throws AgentExistsException {
        super(app);
        getApp().getModel().getSocial().addObserver(this);
        this.cpcConnectCheck = new CPCConnectCheck(app);
        SystemWatcher.addSystemCheck(this.cpcConnectCheck);
        SystemWatcher.addSystemCheck(new ReauthorizeCheck(app));
        SystemWatcher.addSystemCheck(new CPCAlertCheck(app));
        getApp().getConfig().servicePeer.authority.addListener(new Listener(this),
                                                               ServicePeerConfig.Events.AuthorityModifiedEvent.class);
        getApp().getConfig().servicePeer.listenForBackup.addListener(new Listener(this),
                                                                     ServicePeerConfig.Events.ListenForBackupModifiedEvent.class);
        getApp().getConfig().location.addListener(new Listener(this), ServiceConfig.Events.LocationModifiedEvent.class);
    }

    /**
     * The base class keeps the app under its general type; this cast gives access to the
     * service-specific model, config and UI.
     */
    private LorbeTecService getApp() {
        return (LorbeTecService) this.app;
    }

    /**
     * Looks the peer up by guid in the social model, so a peer that model does not know gives
     * null.
     */
    protected Computer getComputer(RemotePeer p) {
        return getApp().getModel().getSocial().getComputer(p.getGuid());
    }

    protected BackupController getBackup() {
        return (BackupController) getApp().getBackup();
    }

    /**
     * Keep-alive, source and target messages all go to this controller, where the proxy picks the
     * receiveMessage overload for the concrete message type. CPC source messages and CPS requests
     * go to a separate CPCReceiver instead.
     */
    public void startUp(Session session) throws AgentStartUpException {
        MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(defaultProxy, KeepAliveMessage.class);
        session.setMessageReceiver(defaultProxy, ISourceMessage.class);
        session.setMessageReceiver(defaultProxy, ITargetMessage.class);

        MessageReceiverProxy cpcProxy = new MessageReceiverProxy(new CPCReceiver(getApp()));
        session.setMessageReceiver(cpcProxy, ICPCSourceMessage.class);
        session.setMessageReceiver(cpcProxy, CPSRequestMessage.class);
    }

    @Override
    public void start() throws PeerException {
        // myComputer takes the configured address and port before the base start runs.
        Computer myComputer = getApp().getMyComputer();
        ILocation location = getApp().getConfig().getLocation();
        log.finer("PeerController: Changing myComputer location to config location=" + location + ", myComputer=" + myComputer);
        myComputer.setAddress(location.getAddress());
        myComputer.setPort(location.getPort());
        log.finer("PeerController: My computer after listen location change: " + getApp().getMyComputer());
        super.start();
        
        // Any backup agent still registered from an earlier start is removed and added again. If
        // adding still reports an existing agent, only a warning is logged and start carries on.
        if (this.peer != null) {
            try {
                this.peer.removeAgent(getBackup());
                this.peer.addAgent(getBackup());
            } catch (AgentExistsException e) {
                log.log(Level.WARNING, "Backup agent already exists! " + e, e);
            }
        }

        // The observer fires only on later model changes, so this direct call fills the peer list
        // once the peer exists. It does nothing while the service is not authenticated.
        modelChanged(getApp().getModel().getSocial());

        // Auto-registration on start runs only when isAutoRegister holds; the retry check
        // registered below covers later attempts.
        if (isAutoRegister()) {
            log.info("AutoRegister on startup...");
            autoRegister();
        }

        // A restart replaces the retry check; the one from an earlier start drops itself on its
        // next run, so checks do not pile up and a restart always has one.
        final CPCAutoRegisterRetry check = new CPCAutoRegisterRetry(getApp());
        this.autoRegisterCheck = check;
        SystemWatcher.addSystemCheck(new ISystemCheck() {
            public long getDelay() {
                return check.getDelay();
            }

            public boolean performCheck() {
                // The && short-circuits, so a check left over from an earlier start returns false
                // without ever calling check.performCheck().
                return autoRegisterCheck == check && check.performCheck();
            }
        });
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Disconnects and removes every peer currently in the list, CPC included. It does nothing
     * before start, while peer is still null.
     */
    public void deauthorize() {
        if (peer != null) {
            // clear the peer list
            RemotePeerList list = this.peer.getPeerList();

            List<RemotePeer> peers = list.getPeers();
            for (RemotePeer p : peers) {
                list.removeAndDisconnectPeer(p.getGuid());
            }
        }
    }

    /**
     * Peers that this service's computer list does not know are disconnected at once. For known
     * peers only the instigator sends the first version message. For example, with my guid 5 and
     * theirs 9, this side sends; the other side computes 9 < 5 as false and waits, then replies
     * from receiveMessage(VersionMessage).
     */
    protected void onJoined(RemotePeer remotePeer) {
        log.entering("PeerController", "onSourceJoined", new Object[] { remotePeer });
        // who started this connection?
        Computer me = this.app.getMyComputer();
        Computer them = this.app.getComputer(remotePeer.getGuid());
        if (them == null) {
            log.log(Level.WARNING, "Closing connection to unknown peer, peerId=" + remotePeer.getGuid());
            remotePeer.disconnect();
            return;
        }

        checkForAlternatePort(remotePeer); // may update and save the authority location
        // if cpc then always instigate
        boolean instigator = them.isCpc() || me.getGuid() < them.getGuid();
        if (instigator) {
            if (them.isCpc()) {
                // The CPC receives the minimum version as a string property, along with the OS and
                // Java system properties that addComputerProperties adds.
                CPCVersionMessage2 msg = new CPCVersionMessage2(CPVersion.getVersion());
                msg.setProperty("minimumVersion", CPVersion.getMinimumVersion() + "");
                this.addComputerProperties(msg.getProperties());
                sendMessage(remotePeer, msg);
            } else {
                sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
            }
        }
    }

    /**
     * The authority is changed only when both the peer's public location and the session's remote
     * location use port 4282. In that case the authority gets that port, takes the remote address
     * if its own address is empty, and is saved to config.
     */
    private void checkForAlternatePort(RemotePeer remotePeer) {
        // When the connection was made on port 4282, store that port in the authority location.
        ILocation publicLocation = remotePeer.getPublicLocation();
        if (publicLocation != null && publicLocation.getPort() == 4282) {
            Session session = remotePeer.getSession();
            if (session != null) {
                ILocation remoteLocation = session.getRemoteLocation();
                if (remoteLocation != null && remoteLocation.getPort() == 4282) {
                    AuthorityLocation oldLoc = getApp().getConfig().servicePeer.authority.getValue();
                    AuthorityLocation newLoc = AuthorityLocation.copy(oldLoc);
                    newLoc.setPort(4282);
                    if (!LangUtils.hasValue(newLoc.getAddress())) {
                        log.warning("MISSING address in old authority location, using " + remoteLocation.getAddress());
                        newLoc.setAddress(remoteLocation.getAddress());
                    }
                    log.info("Storing authority with alternative port. " + newLoc);
                    getApp().getConfig().servicePeer.authority.setValue(newLoc);
                    getApp().getConfig().save();
                }
            }
        }
    }

    /**
     * Adds the four OS and Java system properties to the given set; any that are not defined are
     * left out.
     */
    private void addComputerProperties(Properties props) {
        this.addProperty(props, "os.name");
        this.addProperty(props, "os.version");
        this.addProperty(props, "os.arch");
        this.addProperty(props, "java.version");
    }

    private void addProperty(Properties props, String name) {
        String value = System.getProperty(name);
        // Properties extends Hashtable, whose setProperty throws on a null value, so unset system
        // properties have to be skipped here.
        if (value != null) {
            props.setProperty(name, value);
        }
    }

    /**
     * Each keep-alive that arrives passes the sender's guid to the backup controller, which
     * reports to the authority when that peer was last connected.
     */
    public void receiveMessage(KeepAliveMessage msg) {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Received Keep Alive from " + msg.getRemotePeer());
        }

        // tell the authority when this peer was last connected
        getBackup().sendLastConnectedToAuthority(msg.getRemoteGuid(), false);
    }

    /**
     * Runs its checks in a fixed order. A missing remote peer or an unauthorized service closes
     * the session before any version check. Otherwise the versions are checked, the outcome is
     * stored on the session, and the UI hears connected or disconnected. Last, the responder
     * replies.
     */
    public void receiveMessage(VersionMessage msg) {
        RemotePeer remotePeer = getRemotePeer(msg);
        if (remotePeer == null) {
            log.info("MISSING REMOTE PEER! Closing session.");
            msg.getSession().close();
            return;
        }

        Computer me = this.app.getMyComputer();
        if (!getApp().getModel().isAuthorized()) {
            log.info("DENIED! Ignore connect, we are not authorized.");
            msg.getSession().close();
            return;
        }

        long remoteGuid = remotePeer.getGuid();
        // Uses the same guid rule as onJoined, but without the CPC case. The responder, the side
        // with the higher guid, answers with its own version so that the instigator can check it
        // as well.
        boolean instigator = me.getGuid() < remoteGuid;

        // Verify the versions.
        long remoteVersion = msg.getVersion();
        long remoteMinimumVersion = msg.getMinimumVersion();
        boolean valid = CPVersion.checkVersions(remoteGuid, remoteMinimumVersion, remoteVersion);

        Session session = msg.getSession();
        // Without a session, the VALID and VERSION flags cannot be kept, but the UI is still told
        // the result.
        if (session != null) {
            session.put(AbstractPeerController.SessionKeys.VALID, valid);
            session.put(AbstractPeerController.SessionKeys.VERSION, remoteVersion);
        }

        if (valid) {
            getApp().getUI().sendComputerConnected(remoteGuid);
        } else {
            // A failed version check shows in the UI as a disconnection, with a code from
            // getDisconnectedCode and a retry time of 0.
            IComputer.DisconnectedCode dcode = getDisconnectedCode(remoteGuid);
            getApp().getUI().sendComputerDisconnected(remoteGuid, dcode, 0);
        }

        if (!instigator) {
            sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
        }
    }

    /**
     * Every element is cast to CustomAlert, so an element of any other type throws
     * ClassCastException and ends the method before the save. An empty or null list adds nothing,
     * but the model is still saved and its observers are still notified.
     */
    public void receiveMessage(CPCAlertListBroadcastMessage msg) {
        AlertModel alertModel = getApp().getModel().getAlerts();
        List alerts = msg.getAlerts();
        if (LangUtils.hasElements(alerts)) {
            Iterator iter = alerts.iterator();
            while (iter.hasNext()) {
                CustomAlert a = (CustomAlert) iter.next();
                alertModel.add(a);
            }
        }
        getApp().getModel().save();
        alertModel.notifyObservers();
    }

    /**
     * Sends only to a peer that is currently connected. The XML holds this computer's display
     * name, full listen address and backup run window. Any exception is logged as a warning and
     * not thrown.
     */
    public void sendRemoteServiceConfig(long guid) {
        try {
            RemotePeer remotePeer = getRemotePeer(guid);
            if (remotePeer != null && remotePeer.isConnected()) {
                ServiceConfig config = getApp().getConfig();
                RemoteServiceConfig remoteConfig = new RemoteServiceConfig();
                remoteConfig.machineName.setValue(getApp().getMyComputer().getDisplayName());
                remoteConfig.location.setValue(config.getLocation().getFullAddress());
                remoteConfig.backupRunWindow.setValue(config.serviceBackup.backupRunWindow.getValue());
                sendMessage(remotePeer, new RemoteServiceConfigMessage(remoteConfig.toXmlString()));
            }
        } catch (Exception e) {
            DebugException de = new DebugException("Exception sending RemoteServiceConfigMessage " + e, e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
        }
    }

    public void receiveMessage(RemoteServiceConfigMessage msg) {
        // received remote configs are ignored
    }

    /**
     * After the base class handles the event, the UI shows the peer as unreachable, along with the
     * peer's next retry time.
     */
    @Override
    public void handleEvent(DisconnectedEvent event) {
        super.handleEvent(event);
        RemotePeer remotePeer = event.getTargetPeer();
        getApp().getUI().sendComputerDisconnected(remotePeer.getGuid(), IComputer.DisconnectedCode.UNREACHABLE,
                                                  remotePeer.getNextRetryTime());
    }

    /**
     * Returns null when the CPC guid is not in the peer list, for example before connectCPC has
     * added it.
     */
    public RemotePeer getCPC() {
        return getRemotePeer(getApp().getCPC().getGuid());
    }

    /**
     * Uses the registered CPC only when the service is authorized and the CPC has a full address.
     * In every other case the configured authority location is returned.
     */
    public ILocation getCPCLocation() {
        Computer cpc = this.getApp().getCPC();
        if (getApp().getModel().isAuthorized() && cpc != null && LangUtils.hasValue(cpc.getFullAddress())) {
            // Return the registered CPC Location Info
            return cpc;
        }

        // otherwise return the Config's Authority Info
        ILocation loc = (ILocation) getApp().getConfig().servicePeer.authority.getValue();
        return loc;
    }

    /**
     * True only when the CPC is in the peer list, has a session and reports itself connected.
     */
    public boolean isCPCConnected() {
        RemotePeer cpc = getCPC();
        if (cpc != null) {
            Session session = cpc.getSession();
            return session != null ? cpc.isConnected() : false;
        }
        return false;
    }

    /**
     * A missing LOGGED_IN entry counts as not logged in; the flag must be true and the CPC
     * connected.
     */
    public boolean isCPCLoggedIn() {
        RemotePeer cpc = getCPC();
        if (cpc != null) {
            Session session = cpc.getSession();
            if (session != null) {
                Boolean loggedIn = (Boolean) session.get(AbstractPeerController.SessionKeys.LOGGED_IN);
                return cpc.isConnected() && loggedIn != null && loggedIn.booleanValue();
            }
        }
        return false;
    }

    /**
     * @return A non-null error is returned if the authorize won't be sent to the CPC
     */
    public CPErrors.Error register(String firstName, String lastName, String email, String password, String registrationKey,
                                   LoginRequestMessage requestMessage) {
        // The plain password is passed on, and sendAuthorize hashes it for registration unless the
        // CPC requires LDAP.
        return sendAuthorize(email, password, requestMessage, true, firstName, lastName, registrationKey);
    }

    /**
     * @return A non-null error is returned if the authorize won't be sent to the CPC
     */
    public CPErrors.Error login(String email, String passwordHash, LoginRequestMessage requestMessage) {
        // With register false, sendAuthorize sends this value as given, without hashing it.
        return sendAuthorize(email, passwordHash, requestMessage, false, null, null, null);
    }

    /**
     * Reauthorizing applies only to a service that holds a login key, and never to one running on
     * a local license.
     */
    public boolean isReauthorize() {
        boolean key = getApp().getModel().isAuthenticated();
        boolean ll = getApp().getModel().isLocalLicense();
        return key && !ll;
    }

    /**
     * All of the following must hold: not authenticated, no local license, the channelPartner
     * config set, an authority that allows auto-registration, and a last authorized time of 0. A
     * service that was authorized at any time before never auto-registers again through this test.
     */
    public boolean isAutoRegister() {
        boolean key = getApp().getModel().isAuthenticated();
        boolean ll = getApp().getModel().isLocalLicense();
        if (key || ll) {
            return false; // already auth
        }
        boolean serviceProvider = getApp().getConfig().channelPartner.getValue().booleanValue();
        AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
        boolean authValid = auth.isAutoRegister();
        long lastAuthTime = getApp().getModel().getAppState().getLastAuthorizedTime();
        return serviceProvider && authValid && (lastAuthTime == 0);
    }

    public void autoRegister() {
        // Skips a call that comes within 30 seconds of the previous send. For example, an attempt
        // started 10 s ago blocks this call, while one started 31 s ago lets it through.
        if (this.lastAutoRegister != null && this.lastAutoRegister.getElapsed() < WAIT_FOR_CPC) {
            log.info("  SKIP AutoRegister, already attempting to auto register.");
            return;
        }

        // The inputs to isAutoRegister are read again only to log why the attempt is skipped.
        if (!isAutoRegister()) {
            boolean key = getApp().getModel().isAuthenticated();
            boolean ll = getApp().getModel().isLocalLicense();
            long lastAuthTime = getApp().getModel().getAppState().getLastAuthorizedTime();
            boolean serviceProvider = getApp().getConfig().channelPartner.getValue().booleanValue();
            AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
            log.log(Level.INFO,
                    "  SKIP AutoRegister, not necessary or available  (proClient={0}, authenticated={1}, auth={2}, lastAuthTime={3}).",
                    new Object[] { serviceProvider, key || ll, auth.toString(), lastAuthTime > 0 });
            return;
        }
        AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
        // The stopwatch has not started yet at this point, so a later call after the parameter
        // arrives is not held back by the 30-second window.
        if (auth.isMissingParam()) {
            log.info("  SKIP AutoRegister, must wait for a param (likely username from CPD). auth=" + auth);
            return;
        }
        // Started before the send so that a second call arriving during the 6-second connect wait
        // is skipped.
        this.lastAutoRegister = new Stopwatch();
        String email = auth.getUsername();
        String password = auth.getPassword();
        String regKey = auth.getRegistrationKey();
        // Marks the model as login-deferred and saves it. With that mark, sendAuthorize accepts
        // the "${deferred}" password, and isLdap returns true, so the password is sent without
        // hashing.
        if (auth.isPasswordDeferred() && !getApp().getModel().isLoginDeferred()) {
            getApp().getModel().setLoginDeferred(true);
            getApp().getModel().save();
            log.config("ServiceModel.loginDeferred=true");
        }
        log.info("  AutoRegister based on authority config (email=" + email + ", password=****, regKey=" + regKey + ").");
        // A null request message, with email, password and registration key all set, makes
        // sendAuthorize mark the CPC session as an auto-registration.
        CPErrors.Error error = sendAuthorize(email, password, null /*requestMessage*/, true, null, null, regKey);
        if (error != null) {
            log.info("  AutoRegister FAILED, " + error.getId());
            // Clearing the stopwatch after a failure lets the next call try again at once, instead
            // of waiting out the 30-second window.
            clearLastAutoRegister();
        }
    }

    public void clearLastAutoRegister() {
        this.lastAutoRegister = null;
    }

    /*
     * Send a mini auth to the CPC with just the current login key.
     */
    public void sendAuthorize() {
        // Sends only when the service is authenticated without a local license. A null password
        // makes the private sendAuthorize use the stored login key. If there is no user, the email
        // is null, which deauthorizes the app and yields error 3002. The assert checks only when
        // assertions are enabled.
        if (!isReauthorize()) {
            log.info("SKIP auto activation");
            return;
        }
        if (getApp().getModel().isAuthenticated()) {
            User user = getApp().getModel().getSocial().getMyUser();
            assert (user != null);
            String email = user != null ? user.getEmail() : null;
            log.info("Auto reactivation");
            sendAuthorize(email, null, null, false, null, null, null);
        }
    }

    /**
     * A null return means the request was sent, not that the CPC accepted it. Validation failures
     * return 3002 before any connection attempt, and connection or send failures return 3001 with
     * the CPC's full address.
     */
    private CPErrors.Error sendAuthorize(String email, String password, LoginRequestMessage requestMessage, boolean register,
                                         String firstName, String lastName, String registrationKey) {
        Object[] params = new Object[] { "email=" + email, "password=" + (password != null ? "****" : null),
            "requestMessage=" + requestMessage, "register=" + register, "firstName=" + firstName, "lastName=" + lastName,
            "registrationKey=" + registrationKey };
        log.entering("PeerController", "sendAuthorize", params);
        // A missing email is the only check that also deauthorizes the whole app; the registration
        // checks below only return an error.
        if (!LangUtils.hasValue(email)) {
            DebugException e = new DebugException("Unable to auth user, missing email. Deauthorizing! ", params);
            log.log(Level.WARNING, e.getMessage(), e);
            getApp().deauthorize();
            return new CPErrors.Error(3002, new String[0]);
        }
        if (register) {
            if (!LangUtils.hasValue(password)) {
                DebugException e = new DebugException("Unable to register, missing password. ", params);
                log.log(Level.WARNING, "" + e.getMessage(), e);
                return new CPErrors.Error(3002, new String[0]);
            }
            // The "${deferred}" placeholder is accepted as a password only once the model has
            // login deferral set, which autoRegister does.
            if (LangUtils.equals("${deferred}", password) && !getApp().getModel().isLoginDeferred()) {
                DebugException e = new DebugException("Unable to register, password may not be ${deferred}.", params);
                log.log(Level.WARNING, "" + e.getMessage(), e);
                return new CPErrors.Error(3002, new String[0]);
            }
            // A channel-partner service cannot register without a registration key.
            if (getApp().getConfig().channelPartner.getValue().booleanValue() && !LangUtils.hasValue(registrationKey)) {
                DebugException e = new DebugException("Unable to register, missing registration key. ", params);
                log.log(Level.WARNING, "" + e.getMessage(), e);
                return new CPErrors.Error(3002, new String[0]);
            }
        }

        // Passing true adds the CPC to the peer list if it is absent, so login and registration
        // work before authorization. The wait is the shorter 6-second one.
        RemotePeer cpcPeer = connectCPC(true /* even if not auth'd */,
                                        WAIT_FOR_CPC_LOGIN);
        if (cpcPeer == null) {
            log.fine("Unable to login/register, failed to connect to CPC.");
            return new CPErrors.Error(3001, new String[] { getApp().getCPC().getFullAddress() });
        }

        Computer c = this.getApp().getMyComputer();
        assert (c != null);
        // peer is not null here: connectCPC returns null when peer is null, and that case has
        // already returned.
        int port = peer.getLocation().getPort();
        String address = getLocalAddress();
        log.fine("Local address:port = " + address + ":" + port);

        CPCLoginMessage request;
        boolean proClient = getApp().getConfig().channelPartner.getValue().booleanValue();
        // With a password, a fresh key is generated along with a copy of it encrypted with the
        // password. The password is hashed only when registering with a non-LDAP CPC. Without a
        // password, the stored login key is sent instead.
        if (LangUtils.hasValue(password)) {
            SecurityKey key1 = SecurityKey.generateKey();
            SecurityKey key2 = key1.buildEncryptedKey(password);
            // isLdap clears the LDAP flag once it reads it, and the && means it is called only on
            // registration.
            String passwordHash = register && !isLdap(cpcPeer) ? StringHasher.C42.hash(password) : password;
            request = new CPCLoginMessage(email, passwordHash, c.getGuid(), this.app.getAppCode(), register, firstName, lastName,
                                          registrationKey, c.getName(), address, port, proClient, key1, key2);
        } else {
            SecurityKey key = getApp().getModel().getKeys().getLogin();
            request = new CPCLoginMessage(email, key, c.getGuid(), this.app.getAppCode(), c.getName(), address, port, proClient);
        }

        Properties props = new Properties();
        this.addComputerProperties(props);
        request.setProperties(props);

        // If not forwarding the request message, this must be an auto register.
        boolean autoRegister = requestMessage == null && register && LangUtils.hasValue(password) && LangUtils.hasValue(email)
                && LangUtils.hasValue(registrationKey);
        cpcPeer.getSession().put(AbstractPeerController.SessionKeys.AUTO_REGISTER, autoRegister);

        log.info("Sending " + request.toString());
        // The forwarded request message travels as the request's context; it is null for
        // auto-registration and reactivation.
        boolean sent = sendRequest(cpcPeer, request, requestMessage);
        if (!sent) {
            log.fine("Unable to login/register, CPC was disconnected.");
            return new CPErrors.Error(3001, new String[] { getApp().getCPC().getFullAddress() });
        }

        return null;
    }

    /**
     * Login deferral counts as LDAP without looking at the session. Otherwise the session's
     * LDAP_REQUIRED flag is read and then removed, so one flag affects only one registration.
     */
    private boolean isLdap(RemotePeer cpc) {
        if (getApp().getModel().isLoginDeferred()) {
            return true; // login deferral implies LDAP
        }
        if (cpc != null && cpc.getSession() != null) {
            boolean ldap = cpc.getSession().containsKey(AbstractPeerController.SessionKeys.LDAP_REQUIRED);
            if (ldap) {
                cpc.getSession().remove(AbstractPeerController.SessionKeys.LDAP_REQUIRED);
            }
            return ldap;
        }
        return false;
    }

    private String getLocalAddress() {
        String address = null;
        // Try to get the IP address and port.
        if (peer != null) {
            address = this.peer.getLocation().getAddress();
            // If the peer is listening on any/all IPs, try to resolve one.
            if (!LangUtils.hasValue(address) || ALL_IPS.equals(address)) {
                address = null;
                RemotePeer cpcPeer = getCPC();
                if (cpcPeer != null) {
                    Session session = cpcPeer.getSession();
                    if (session != null) {
                        Location localLocation = session.getLocalLocation();
                        if (localLocation != null) {
                            address = localLocation.getAddress();
                        }
                    }
                }
            }
        }
        return address;
    }

    /**
     * Passing false means the CPC is not added to the peer list here. The new password is hashed,
     * and backup key 1 is re-encrypted with the plain new password. The session id goes along as
     * the request context. Returns null once the request is sent.
     */
    public CPErrors.Error changePassword(String currentPasswordHash, String newPassword, long sessionId) {
        log.entering("PeerController", "changePassword");
        RemotePeer cpcPeer = connectCPC(false);
        if (cpcPeer == null || !cpcPeer.isConnected()) {
            return new CPErrors.Error(3001, new String[] { getApp().getCPC().getFullAddress() });
        }
        String newPasswordHash = StringHasher.C42.hash(newPassword);
        SecurityKey key2 = getApp().getModel().getKeys().getBackupKey1().buildEncryptedKey(newPassword);

        CPCChangePasswordMessage request = new CPCChangePasswordMessage(currentPasswordHash, newPasswordHash, key2);
        boolean sent = sendRequest(cpcPeer, request, Long.valueOf(sessionId));
        if (!sent) {
            return new CPErrors.Error(3001, new String[] { getApp().getCPC().getFullAddress() });
        }

        return null;
    }

    /* Update the peer list. */
    public void modelChanged(Model model) {
        log.entering("PeerController", "modelChanged");
        if (model instanceof SocialNetworkModel) {
            log.info(SocialNetworkModel.class.getSimpleName() + " has changed, updating peers.");
            boolean deauthorized = !getApp().getModel().isAuthenticated();

            if (this.peer == null) {
                // we're not started so we don't even have a peerlist to update
                return;
            }

            if (deauthorized) {
                // the peer list is left as it is while deauthorized
                return;
            }

            RemotePeerList list = this.peer.getPeerList();
            SocialNetworkModel sm = (SocialNetworkModel) model;

            // remove peers we no longer know about
            List<RemotePeer> peers = list.getPeers();
            for (RemotePeer p : peers) {
                if (sm.getComputer(p.getGuid()) == null) {
                    list.removeAndDisconnectPeer(p.getGuid());
                }
            }

            // add all known computers to the peer list
            List<Computer> computers = sm.getComputers();
            for (Computer c : computers) {
                addToPeerList(list, c);
            }
        }
    }

    /**
     * Skips this computer, child computers and any computer without an address. The rest are
     * connected when shouldConnectToPeer says so, and only listed otherwise.
     */
    private void addToPeerList(RemotePeerList list, Computer c) {
        if (c.isSelf() || c.isChild() || !LangUtils.hasValue(c.getAddress())) {
            return;
        }
        boolean connect = shouldConnectToPeer(c);
        if (connect) {
            list.connectPeer(c, c, c.getPublicLocation());
        } else {
            list.addPeer(c);
        }
    }

    /**
     * Determines if we should connect to the peer. We do so if it is the cpc, a source or an available target, but never
     * to ourselves.
     */
    public final boolean shouldConnectToPeer(Computer c) {
        // Guard against the local computer showing up in the model's list.
        if (c.getGuid() == getApp().getMyComputer().getGuid()) {
            return false; // should not happen
        }
        // The CPC's public location may be set to the alternate port before the connect that
        // follows.
        if (c.isCpc()) {
            includeAlternateAddress(c);
            return true; // CPC is always communicated with
        }
        // A non-CPC computer is connected only when it is a source or an available target.
        if (!c.isSource() && !c.isAvailableTarget()) {
            return false;
        }

        return true;
    }

    /**
     * Acts only for a channel-partner service whose CPC uses port 443. For example, a CPC at
     * host:443 with no public location gets host:4282. An existing public location on the same
     * address is left as it is, whatever its port.
     */
    private void includeAlternateAddress(Computer cpc) {
        // For a channel partner CPC given on port 443, also offer port 4282 as its public location.
        if (cpc.isCpc()) {
            if (getApp().getConfig().channelPartner.getValue().booleanValue()) {
                if (cpc.getPort() == 443) {
                    Location existingPubLoc = cpc.getPublicLocation();
                    Location pubLoc = new Location(cpc.getAddress(), 4282);
                    if (existingPubLoc == null || !cpc.getAddress().equals(existingPubLoc.getAddress())) {
                        log.info("Adding alternative public authority location: " + pubLoc);
                        cpc.setPublicLocation(pubLoc);
                    }
                }
            }
        }
    }

    /**
     * Sends only while the CPC guid is connected and its peer is listed. An unsent alert is stored
     * in the model and saved for resending, except backup warning, severe and corruption alerts.
     * The return value tells whether it was sent now.
     */
    public boolean sendCPCAlert(IAlert alert) {
        boolean sent = false;
        long cpc = getApp().getModel().getSocial().getCPC().getGuid();
        RemotePeer cpcPeer = getCPC();
        if (isConnected(cpc) && cpcPeer != null) {
            CPCAlertMessage request = new CPCAlertMessage(alert);
            sent = sendRequest(cpcPeer, request);
        } else {
            log.log(Level.WARNING, "Unable to send alert to CPC, CPC is not connected. alert=" + alert.getGuid());
        }

        // Add this alert to the set of CPC Alerts
        // Backup warning, severe and corruption alerts are not stored for resending.
        if (!sent && !(alert instanceof BackupWarningAlert) && !(alert instanceof BackupSevereAlert)
                && !(alert instanceof BackupArchiveCorruptionAlert)) {
            log.info("Unable to send alert to CPC, store for later sending. alert=" + alert);
            getApp().getModel().addCPCAlert(alert);
            getApp().getModel().save();
        }
        return sent;
    }

    /**
     * Same as the context version with a null context; the result is dropped.
     */
    public void sendCPCStoreConfig() {
        sendCPCStoreConfig(null);
    }

    /**
     * Requires a logged-in CPC first. The whole config goes as XML along with its config date. A
     * serialization or send exception is logged, and the method returns false.
     */
    public boolean sendCPCStoreConfig(Object context) {
        if (!isCPCLoggedIn()) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("Skip sending config to CPC, not logged in.");
            }
            return false;
        }

        // isCPCLoggedIn is true only while the CPC is connected, so this call usually returns at
        // once. It reconnects only if the link dropped between the two calls.
        connectCPC(false);
        ServiceConfig config = getApp().getConfig();
        RemotePeer cpc = getCPC();
        if (cpc != null && cpc.isConnected()) {
            try {
                String configXml = config.toXmlString();
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Sending CPCStoreConfigMessage.");
                }
                boolean sent = sendRequest(cpc,
                                           new CPCStoreConfigMessage(config.configDate.getValue(), configXml),
                                           context);
                return sent;
            } catch (Exception e) {
                DebugException de = new DebugException("Exception sending CPCStoreConfigMessage.", e);
                log.log(Level.WARNING, "" + de.getMessage(), de);
            }
        }
        return false;
    }

    public boolean sendCPCGetConfig() {
        boolean sent = sendCPCGetConfig(null);
        return sent;
    }

    /**
     * Unlike the store call, this does not require a login; it only needs a connected CPC after
     * connectCPC(false).
     */
    public boolean sendCPCGetConfig(Object context) {
        connectCPC(false);
        RemotePeer cpc = getCPC();
        if (cpc != null && cpc.isConnected()) {
            try {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Sending CPCGetConfigMessage.");
                }

                boolean sent = sendRequest(cpc, new CPCGetConfigMessage(), context);
                return sent;
            } catch (Exception e) {
                DebugException de = new DebugException("Exception sending CPCGetConfigMessage.", e);
                log.log(Level.WARNING, "" + de.getMessage(), de);
            }
        }
        return false;
    }

    /**
     * If the authority location is modified then do the following
     * <ul>
     * <li>Change the cpc's location from what it started at
     * <li>Disconnect the old cpc if it's a different location and reconnect
     * </ul>
     */
    public void handleEvent(ServicePeerConfig.Events.AuthorityModifiedEvent event) {
        // The connected peer's address is read before the CPC's address is overwritten below, so
        // the two can be compared.
        RemotePeer cpcPeer = getCPC();
        String existingPeerAddress = cpcPeer != null ? cpcPeer.getLocation().getFullAddress() : null;

        Computer cpc = getApp().getCPC();
        String oldCpcAddress = cpc.getFullAddress();
        AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
        // Observers are notified, so modelChanged runs again with the new CPC address. A reconnect
        // follows only when the address changed, the CPC peer is connected, and the live address
        // differs from the new one. For example, a change from a:443 to b:443 while connected to
        // a:443 disconnects and connects again.
        cpc.setAddress(auth.getFullAddress());
        getApp().getModel().getSocial().notifyObservers();

        if (!LangUtils.equals(oldCpcAddress, cpc.getFullAddress()) && cpcPeer != null && cpcPeer.isConnected() &&
                LangUtils.hasValue(existingPeerAddress) && !LangUtils.equals(existingPeerAddress, cpc.getFullAddress())) {
            log.info("Authority address modified and connected to different location, disconnecting! existingPeerAddress="
                + existingPeerAddress + ", " + cpcPeer); 
            cpcPeer.disconnect();
            connect(cpcPeer.getGuid());
        }
    }

    /**
     * Rebinds the listener without re-authorizing, since only the listenForBackup setting changed.
     */
    public void handleEvent(ServicePeerConfig.Events.ListenForBackupModifiedEvent event) {
        // Called when config.servicePeer.listenForBackup is changed.
        updateListen(false);
    }

    /**
     * Passes true so that updateListen follows the rebind with sendAuthorize.
     */
    public void handleEvent(ServiceConfig.Events.LocationModifiedEvent event) {
        // Re-authorize so the CPC learns where we are reachable.
        updateListen(true);
    }

    /**
     * A PeerException from the rebind is dropped, so when the address changed, sendAuthorize still
     * runs even if the rebind failed.
     */
    private void updateListen(boolean addressChanged) {
        try {
            super.updateListen();
        } catch (PeerException e) {
            // ignored
        }
        if (addressChanged) {
            sendAuthorize();
        }
    }

    /**
     * Uses the default 30-second wait.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized) {
        return connectCPC(evenIfDeauthorized, WAIT_FOR_CPC);
    }

    /**
     * Returns null when stopped. The CPC is added to the peer list only when it is absent and the
     * caller asks for it even if deauthorized, and that also resets the connect check's timer. An
     * already connected CPC is returned at once. Otherwise the CPC is returned only when
     * connect(guid, delay) reports success.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized, long delay) {
        if (peer == null) {
            log.fine("Unable to connect to CPC, stopped.");
            return null;
        }
        RemotePeer cpc = getCPC();
        if (cpc == null && evenIfDeauthorized) {
            Computer c = getApp().getCPC();
            RemotePeerList list = peer.getPeerList();
            addToPeerList(list, c);
            cpc = getCPC();
            this.cpcConnectCheck.connected(); // reset timer
        }
        if (cpc != null) {
            // If we're already connected as indicated by the peer then return the peer and know it is connected
            if (cpc.isConnected()) {
                return cpc;
            }
            Stopwatch sw = new Stopwatch();
            log.info("Attempting to connect to CPC. delay=" + delay);
            boolean connected = connect(cpc.getGuid(), delay);
            if (connected) {
                log.info("  Connected to CPC after " + Formatter.getDurationString(sw.getElapsed()));
                return cpc;
            }
            log.info("  Failed to connect to CPC after " + Formatter.getDurationString(sw.getElapsed()) + " - " + cpc);
            return null;
        }
        if (log.isLoggable(Level.FINE)) {
            log.fine("Unable to connect to CPC, no peer.");
        }
        return null;
    }

    /**
     * Removes the CPC by guid, whether or not it is connected; nothing happens before start.
     */
    public void disconnectAndRemoveCPC() {
        log.info("DISCONNECT and REMOVE CPC");
        if (this.peer != null) {
            RemotePeerList list = this.peer.getPeerList();
            list.removeAndDisconnectPeer(getApp().getCPC().getGuid());
        }
    }
}
