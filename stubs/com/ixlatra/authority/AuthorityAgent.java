/*
 * Stand-in for the central authority server (CPC) that can't be had; answers the CPC messages of
 * the service with the real work done on the accounts of its AuthorityStore. It grants no licence.
 */
package com.ixlatra.authority;

import com.ixlatra.authority.AuthorityStore.Account;
import com.ixlatra.authority.AuthorityStore.Friendship;
import com.ixlatra.authority.AuthorityStore.Machine;
import com.ixlatra.authority.AuthorityStore.Side;
import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IUser;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationResponseMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCBackupLastConnectedMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordRequestMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.ixlatra.common.cpc.message.CPCLogMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCPasswordSaltRequestMessage;
import com.ixlatra.common.cpc.message.CPCPasswordSaltResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCServiceCommand;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.common.cpc.message.ICPCLogCopyMessage;
import com.ixlatra.common.cpc.message.ICPCMessage;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The authority's peer agent: every CPC request of a service session comes here, is carried out on
 * the store and answered with the response the service waits for. Whoever's social network changes
 * gets it again, on every computer of theirs that is logged in.
 */
public class AuthorityAgent implements IPeerAgent, IMessageReceiverProxyTarget {
    private static final Logger log = Logger.getLogger(AuthorityAgent.class.getName());

    /** Session key holding the user id once the computer of the session has logged in. */
    static final String USER_ID = AuthorityAgent.class.getName() + ".USER_ID";

    /** The default config handed out to a computer that has stored none yet, when present. */
    public static final String DEFAULT_CONFIG_FILE = "default.service.xml";

    private static final SecureRandom random = new SecureRandom();

    private final AuthorityStore store;
    private final Computer authority;
    private final File dataDir;
    private final PatchListBuilder patches;
    private final CPCLogCopier logCopier;
    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);

    /** The logged-in computers, by guid. */
    private final Map<Long, RemotePeer> online = new HashMap<Long, RemotePeer>();

    public AuthorityAgent(AuthorityStore store, Computer authority, File dataDir, PatchListBuilder patches) {
        this.store = store;
        this.authority = authority;
        this.dataDir = dataDir;
        this.patches = patches;
        this.logCopier = new CPCLogCopier(new File(dataDir, "logs").getPath());
    }

    public void startUp(Session session) throws AgentStartUpException {
        session.setMessageReceiver(proxy, ICPCMessage.class);
        session.setMessageReceiver(proxy, ICPCLogCopyMessage.class);
        session.setMessageReceiver(proxy, KeepAliveMessage.class);
    }

    public void tearDown(Session session) throws AgentTearDownException {
    }

    public void receiveMessage(IMessage msg) {
        log.fine("Ignored " + msg);
    }

    public void receiveMessage(KeepAliveMessage msg) {
        // the peer list needs no answer
    }

    // --- version

    /**
     * Answers with this version, the minimum version and, for an older client, the patch files of
     * the patch folder for its OS.
     */
    public void receiveMessage(CPCVersionMessage2 msg) {
        long version = CPVersion.getVersion();
        CPCVersionResponseMessage2 response = new CPCVersionResponseMessage2(version);
        response.setProperty("minimumVersion", "" + CPVersion.getMinimumVersion());
        if (patches != null && msg.getVersion() < version) {
            String os = PatchListBuilder.getOS(msg.getProperties().getProperty(CPCVersionMessage2.Property.OS_NAME));
            List<?> files;
            synchronized (patches) { // the patch folder is read again, so a patch put there is offered at once
                patches.clear();
                patches.init();
                files = patches.getPatchFiles(os, msg.getVersion(), version);
            }
            for (Object patch : files) {
                response.addPatchFile((CPCVersionResponseMessage2.PatchFile) patch);
            }
            response.setPatchRequired(msg.getVersion() < CPVersion.getMinimumVersion()
                    && !response.getPatchFiles().isEmpty());
        }
        try {
            msg.getSession().sendMessage(response);
        } catch (Exception e) {
            log.warning("Unable to send " + response + ", " + e);
        }
    }

    // --- sign in

    public void receiveMessage(CPCPasswordSaltRequestMessage msg) {
        CPCPasswordSaltResponseMessage response = new CPCPasswordSaltResponseMessage();
        Account account = store.findAccount(msg.getUsername());
        if (account == null || !account.isRegistered()) {
            response.addError(CPErrors.Login.INVALID_LOGIN_EMAIL);
        } else {
            response.setPasswordSalt(msg.getUsername(), StringHasher.C42.getSalt(account.passwordHash));
        }
        msg.reply(response);
    }

    /**
     * Register, log in with the password hash, or log in again with the computer's login key.
     */
    public void receiveMessage(CPCLoginMessage msg) {
        CPCLoginResponseMessage response = new CPCLoginResponseMessage();
        RemotePeer remote = msg.getRemotePeer();
        Set<Integer> changed = new HashSet<Integer>();
        synchronized (store) {
            int error = login(msg, remote, response, changed);
            if (error != 0) {
                response.addError(error);
            } else {
                save(response);
            }
        }
        log.info("Login " + msg.getEmail() + " guid=" + msg.getGuid() + ", errors=" + response.errorSet());
        if (response.isSuccess()) {
            msg.getSession().put(USER_ID, Integer.valueOf(response.getUserId()));
            synchronized (online) {
                online.put(msg.getGuid(), remote);
            }
            pushSocialNetwork(changed, msg.getGuid());
        }
        msg.reply(response);
    }

    private int login(CPCLoginMessage msg, RemotePeer remote, CPCLoginResponseMessage response, Set<Integer> changed) {
        if (remote == null || remote.getGuid() != msg.getGuid()) {
            return CPErrors.Login.ANONYMOUS_PEER;
        }
        Account account = store.findAccount(msg.getEmail());
        Machine machine = store.getMachine(msg.getGuid());
        if (msg.isAutoLoginViaSecurityKey()) {
            if (account == null || !account.isRegistered()) {
                return CPErrors.Reauthorize.INVALID_EMAIL;
            }
            if (machine == null || machine.userId != account.userId) {
                return CPErrors.Reauthorize.INVALID_COMPUTER;
            }
            if (machine.deauthorized) {
                return CPErrors.Reauthorize.INACTIVE_COMPUTER;
            }
            if (machine.loginKey == null) {
                return CPErrors.Reauthorize.MISSING_SECURITY_KEY;
            }
            if (!machine.loginKey.equals(msg.getLoginKey())) {
                return CPErrors.Reauthorize.SECURITY_KEY_MISMATCH;
            }
        } else if (msg.isRegister()) {
            if (!isValidEmail(msg.getEmail())) {
                return CPErrors.Login.INVALID_EMAIL;
            }
            if (!LangUtils.hasValue(msg.getPassword())) {
                return CPErrors.Login.INVALID_PASSWORD;
            }
            if (account != null && account.isRegistered()) {
                return CPErrors.Login.DUPLICATE_ACCOUNT;
            }
            if (machine != null && (account == null || machine.userId != account.userId)) {
                return CPErrors.Login.DUPLICATE_GUID;
            }
            if (account == null) {
                account = store.newAccount(msg.getEmail());
            }
            account.firstName = msg.getFirstName();
            account.lastName = msg.getLastName();
            // The service hashes a new password with StringHasher.C42; keep anything else hashed too.
            account.passwordHash = StringHasher.C42.isValidHash(msg.getPassword()) ? msg.getPassword()
                    : StringHasher.C42.hash(msg.getPassword());
        } else {
            if (account == null || !account.isRegistered()) {
                return CPErrors.Login.INVALID_LOGIN_EMAIL;
            }
            // The service sends the hash made with the salt of the stored one.
            if (!account.passwordHash.equals(msg.getPassword())) {
                return CPErrors.Login.INVALID_LOGIN_PASSWORD;
            }
            if (machine != null && machine.userId != account.userId) {
                return CPErrors.Login.DUPLICATE_GUID;
            }
        }
        // The first computer of an account brings the data keys; later ones get them from here.
        if (account.backupKey2 == null && msg.getBackupKey2() != null) {
            account.backupKey1 = msg.getBackupKey1();
            account.backupKey2 = msg.getBackupKey2();
            account.privateDataPassword = false;
        }
        if (machine == null) {
            machine = store.newMachine(msg.getGuid(), account.userId);
        }
        if (LangUtils.hasValue(msg.getComputerName())) {
            machine.name = msg.getComputerName();
        }
        machine.address = msg.getAddress();
        machine.port = msg.getPort();
        if (msg.getProperties() != null) {
            machine.properties = msg.getProperties();
        }
        if (!msg.isAutoLoginViaSecurityKey()) {
            machine.deauthorized = false;
            machine.loginKey = SecurityKey.generateKey();
        }

        response.setUserId(account.userId);
        // No licence is granted: the licence holds no permission, no key and no paid state.
        response.setLicense(new CPLicense());
        response.setLoginKey(machine.loginKey);
        response.setBackupKeys(account.privateDataPassword ? null : account.backupKey1, account.backupKey2,
                account.privateDataPassword);
        response.setPassword(account.passwordHash);
        response.setPasswordSalt(StringHasher.C42.getSalt(account.passwordHash));
        response.setSocial(store.buildSocialNetwork(machine, authority));
        response.setConfigDate(machine.configDate);
        if (machine.configXml == null) {
            response.setDefaultConfigXml(readDefaultConfig());
        }
        changed.addAll(friendsOf(account.userId));
        return 0;
    }

    // --- account

    /**
     * Changes the names and e-mail of the user. A licence key is refused: this authority has no
     * licence to give.
     */
    public void receiveMessage(CPCAccountMessage msg) {
        CPCAccountResponseMessage response = new CPCAccountResponseMessage();
        Account account = account(msg, response);
        if (account != null && LangUtils.hasValue(msg.getLicenseKey())) {
            log.info("Licence key refused for " + account.email);
            response.addError(CPErrors.AccountInformation.LICENSE_KEY_INVALID);
        } else if (account != null) {
            synchronized (store) {
                User user = msg.getUser();
                if (user != null) {
                    Account other = store.findAccount(user.getEmail());
                    if (LangUtils.hasValue(user.getEmail()) && !isValidEmail(user.getEmail())) {
                        response.addError(CPErrors.Login.INVALID_EMAIL);
                    } else if (other != null && other != account) {
                        response.addError(CPErrors.Login.DUPLICATE_ACCOUNT);
                    } else {
                        if (LangUtils.hasValue(user.getEmail())) {
                            account.email = AuthorityStore.normalizeEmail(user.getEmail());
                        }
                        account.firstName = user.getFirstName();
                        account.lastName = user.getLastName();
                        save(response);
                    }
                }
            }
            if (response.isSuccess()) {
                pushSocialNetwork(friendsOf(account.userId), 0);
            }
        }
        msg.reply(response);
    }

    /**
     * The current password hash must match; the new hash replaces it, and so does the data key
     * encrypted with the new password while the data password is the account password.
     */
    public void receiveMessage(CPCChangePasswordMessage msg) {
        CPCChangePasswordResponseMessage response = new CPCChangePasswordResponseMessage();
        Account account = account(msg, response);
        if (account != null) {
            synchronized (store) {
                if (!account.passwordHash.equals(msg.getCurrentPassword())) {
                    response.addError(CPErrors.ChangePassword.CURRENT_PASSWORD);
                } else if (!StringHasher.C42.isValidHash(msg.getNewPassword())) {
                    response.addError(CPErrors.Global.SYSTEM);
                } else {
                    account.passwordHash = msg.getNewPassword();
                    if (!account.privateDataPassword && msg.getBackupKey2() != null) {
                        account.backupKey2 = msg.getBackupKey2();
                    }
                    save(response);
                }
            }
        }
        msg.reply(response);
        if (account != null && response.isSuccess()) {
            // the account's computers sign in again with their login keys and get the new password hash
            sendCommand(account.userId, "reauthorize");
        }
    }

    public void receiveMessage(CPCDataPasswordRequestMessage msg) {
        CPCDataPasswordResponseMessage response = new CPCDataPasswordResponseMessage();
        Account account = account(msg, response);
        if (account != null) {
            synchronized (store) {
                if (msg.getBackupKey2() == null || (!msg.isPrivateDataPassword() && msg.getBackupKey1() == null)) {
                    response.addError(CPErrors.Global.SYSTEM);
                } else {
                    account.privateDataPassword = msg.isPrivateDataPassword();
                    account.backupKey1 = msg.isPrivateDataPassword() ? null : msg.getBackupKey1();
                    account.backupKey2 = msg.getBackupKey2();
                    save(response);
                }
            }
        }
        msg.reply(response);
    }

    public void receiveMessage(CPCWebLoginKeyRequestMessage msg) {
        CPCWebLoginKeyResponseMessage response;
        Account account = account(msg, null);
        if (account == null) {
            response = new CPCWebLoginKeyResponseMessage();
            response.addError(CPErrors.Global.LOGIN_REQUIRED);
        } else {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            response = new CPCWebLoginKeyResponseMessage(ByteArray.asHex(bytes));
            synchronized (store) {
                account.webLoginKey = response.getKey();
                save(response);
            }
        }
        msg.reply(response);
    }

    // --- computers

    /**
     * Starts or stops backing up to the given computer, renames an own computer, or, for a deleted
     * one, deauthorizes an own computer or stops using a friend's.
     */
    public void receiveMessage(CPCSaveComputerMessage msg) {
        CPCSaveComputerResponseMessage response = new CPCSaveComputerResponseMessage();
        Machine self = machine(msg, response);
        Computer computer = msg.getComputer();
        Set<Integer> changed = new HashSet<Integer>();
        Machine deauthorized = null;
        if (self != null) {
            synchronized (store) {
                Machine target = computer != null ? store.getMachine(computer.getGuid()) : null;
                if (target == null || target.deauthorized || !store.isConnected(self.userId, target.userId)) {
                    response.addError(CPErrors.Global.SYSTEM);
                } else if (target.userId == self.userId && computer.isDeleted()) {
                    target.deauthorized = true;
                    target.loginKey = null;
                    store.removeUsages(target.guid);
                    deauthorized = target;
                } else if (computer.isDeleted()) {
                    store.setUsing(self.guid, target.guid, false);
                } else if (computer.isTarget() && target.guid != self.guid
                        && (!isOffered(self.userId, target) || !target.acceptsInbound())) {
                    response.addError(CPErrors.Global.SYSTEM);
                } else {
                    if (target.userId == self.userId && computer.hasName()) {
                        target.name = computer.getName();
                    }
                    store.setUsing(self.guid, target.guid, computer.isTarget() && target.guid != self.guid);
                }
                if (response.isSuccess()) {
                    save(response);
                    changed.addAll(friendsOf(self.userId));
                    changed.add(target.userId);
                }
            }
        }
        if (deauthorized != null) {
            deauthorize(deauthorized.guid);
        }
        pushSocialNetwork(changed, 0);
        msg.reply(response);
    }

    /**
     * A child computer (a folder archive) of the sending computer, which backs up into it.
     */
    public void receiveMessage(CPCSaveChildComputerMessage msg) {
        CPCSaveChildComputerResponseMessage response = new CPCSaveChildComputerResponseMessage();
        Machine self = machine(msg, response);
        if (self != null) {
            synchronized (store) {
                Machine child = store.getMachine(msg.getChildGuid());
                if (child != null && child.userId != self.userId) {
                    response.addError(CPErrors.Import.ARCHIVE_ALREADY_EXISTS);
                } else {
                    if (child == null) {
                        child = store.newMachine(msg.getChildGuid(), self.userId);
                    }
                    child.parentGuid = self.guid;
                    child.name = msg.getName();
                    child.deauthorized = false;
                    store.setUsing(self.guid, child.guid, true);
                    save(response);
                }
            }
            if (response.isSuccess()) {
                pushSocialNetwork(friendsOf(self.userId), 0);
            }
        }
        msg.reply(response);
    }

    /**
     * Records that the source computer backs up to the given computer of the sender (an attached
     * archive).
     */
    public void receiveMessage(CPCEstablishNetworkRequestMessage msg) {
        CPCEstablishNetworkResponseMessage response = new CPCEstablishNetworkResponseMessage();
        Machine self = machine(msg, response);
        Set<Integer> changed = new HashSet<Integer>();
        if (self != null) {
            synchronized (store) {
                Machine src = store.getMachine(msg.getSrcGuid());
                Machine dst = store.getMachine(msg.getDstGuid());
                if (dst == null || dst.userId != self.userId) {
                    response.addError(CPErrors.Global.SYSTEM);
                } else if (src == null || src.deauthorized || !store.isConnected(self.userId, src.userId)) {
                    response.addError(CPErrors.Import.ARCHIVE_NOT_FOUND);
                } else {
                    store.setUsing(src.guid, dst.guid, true);
                    save(response);
                    changed.addAll(friendsOf(self.userId));
                    changed.add(src.userId);
                }
            }
        }
        pushSocialNetwork(changed, 0);
        msg.reply(response);
    }

    public void receiveMessage(CPCResetBackupCodeRequestMessage msg) {
        CPCSaveComputerResponseMessage response = new CPCSaveComputerResponseMessage();
        Machine self = machine(msg, response);
        if (self != null) {
            synchronized (store) {
                self.backupCode = store.newBackupCode();
                save(response);
            }
            pushSocialNetwork(friendsOf(self.userId), 0);
        }
        msg.reply(response);
    }

    // --- friends

    /**
     * Without a known friend this invites the user of the e-mail (known or not yet registered);
     * otherwise it answers an invitation (accept or decline) or a request for space, and keeps what
     * the sender offers the friend.
     */
    public void receiveMessage(CPCSaveFriendMessage msg) {
        CPCSaveFriendResponseMessage response = new CPCSaveFriendResponseMessage();
        Machine self = machine(msg, response);
        User user = msg.getUser();
        Set<Integer> changed = new HashSet<Integer>();
        if (self != null && user != null) {
            synchronized (store) {
                int me = self.userId;
                Friendship f = user.getUserId() > 0 ? store.getFriendship(me, user.getUserId()) : null;
                if (f == null) {
                    f = invite(me, user, response);
                } else if (IUser.FriendshipStatus.INVITED.equals(f.status) && f.inviteeId == me
                        && (user.isAccepted() || user.isDeclined())) {
                    f.status = user.getFriendshipStatus();
                }
                if (f != null) {
                    Side mine = f.sideOf(me);
                    mine.offered = user.isOffered();
                    mine.offeredBytes = user.getOfferedBytes();
                    mine.nickname = user.getNickname();
                    // the friend's request for space is answered by an offer or a denial
                    String code = user.getRequestSpaceCode();
                    if (IUser.RequestSpaceCode.REQUESTED.equals(mine.requestSpaceCode) && mine.offered) {
                        mine.requestSpaceCode = IUser.RequestSpaceCode.FULFILLED;
                    } else if (!IUser.RequestSpaceCode.REQUESTED.equals(code)) {
                        mine.requestSpaceCode = code;
                    }
                    save(response);
                    changed.add(me);
                    changed.add(f.other(me));
                }
            }
        }
        pushSocialNetwork(changed, 0);
        msg.reply(response);
    }

    private Friendship invite(int me, User user, CPCResponseMessage response) {
        String email = user.getEmail();
        Account own = store.getAccount(me);
        if (!LangUtils.hasValue(email)) {
            response.addError(CPErrors.FriendInvite.BLANK_EMAIL);
            return null;
        }
        if (!isValidEmail(email) || own.email.equals(AuthorityStore.normalizeEmail(email))) {
            response.addError(CPErrors.FriendInvite.INVALID_EMAIL);
            return null;
        }
        Account friend = store.findAccount(email);
        if (friend == null) {
            friend = store.newAccount(email);
            friend.firstName = user.getFirstName();
            friend.lastName = user.getLastName();
        }
        Friendship f = store.getFriendship(me, friend.userId);
        if (f == null) {
            return store.newFriendship(me, friend.userId, IUser.FriendshipStatus.INVITED);
        }
        if (!IUser.FriendshipStatus.DECLINED.equals(f.status)) {
            response.addError(CPErrors.FriendInvite.FRIENDSHIP_ALREADY_EXISTS);
            return null;
        }
        // a declined invitation may be sent again
        store.removeFriendship(f);
        return store.newFriendship(me, friend.userId, IUser.FriendshipStatus.INVITED);
    }

    public void receiveMessage(CPCRemoveFriendMessage msg) {
        CPCRemoveFriendResponseMessage response = new CPCRemoveFriendResponseMessage();
        Machine self = machine(msg, response);
        Set<Integer> changed = new HashSet<Integer>();
        if (self != null) {
            synchronized (store) {
                Friendship f = store.getFriendship(self.userId, msg.getUserId());
                if (f == null) {
                    response.addError(CPErrors.Global.SYSTEM);
                } else {
                    store.removeFriendship(f);
                    save(response);
                    changed.add(self.userId);
                    changed.add(msg.getUserId());
                }
            }
        }
        pushSocialNetwork(changed, 0);
        msg.reply(response);
    }

    /**
     * The backup code of a friend's computer makes that friend offer space to the sender, and the
     * sender's computer backs up to it.
     */
    public void receiveMessage(CPCAddFriendDestinationRequestMessage msg) {
        CPCAddFriendDestinationResponseMessage response = new CPCAddFriendDestinationResponseMessage();
        Machine self = machine(msg, response);
        Set<Integer> changed = new HashSet<Integer>();
        if (self != null) {
            synchronized (store) {
                String code = msg.getFriendOfferCode();
                Machine target = LangUtils.hasValue(code) ? store.findByBackupCode(code) : null;
                if (target == null || target.parentGuid != null) {
                    response.addError(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE);
                } else if (target.userId == self.userId) {
                    response.addError(CPErrors.AddFriendDestination.OWN_COMPUTER);
                } else {
                    Friendship f = store.getFriendship(self.userId, target.userId);
                    if (f == null) {
                        f = store.newFriendship(target.userId, self.userId, IUser.FriendshipStatus.ACCEPTED);
                    }
                    f.status = IUser.FriendshipStatus.ACCEPTED;
                    f.sideOf(target.userId).offered = true;
                    store.setUsing(self.guid, target.guid, true);
                    save(response);
                    changed.add(self.userId);
                    changed.add(target.userId);
                }
            }
        }
        pushSocialNetwork(changed, 0);
        msg.reply(response);
    }

    // --- config

    public void receiveMessage(CPCStoreConfigMessage msg) {
        CPCConfigResponseMessage response = new CPCConfigResponseMessage();
        Machine self = machine(msg, response);
        boolean inboundChanged = false;
        if (self != null) {
            synchronized (store) {
                boolean inbound = self.acceptsInbound();
                self.configDate = msg.getConfigDate() != null ? msg.getConfigDate() : new Date();
                self.configXml = msg.getConfigXml();
                inboundChanged = inbound != self.acceptsInbound();
                save(response);
            }
            response.setConfigXml(self.configXml);
        }
        msg.reply(response);
        if (inboundChanged) {
            // whether it takes backups shows in the others' lists of destinations
            pushSocialNetwork(friendsOf(self.userId), 0);
        }
    }

    public void receiveMessage(CPCGetConfigMessage msg) {
        CPCConfigResponseMessage response = new CPCConfigResponseMessage();
        Machine self = machine(msg, response);
        if (self != null) {
            String xml = self.configXml != null ? self.configXml : readDefaultConfig();
            if (xml == null) {
                response.addError(CPErrors.Global.SYSTEM);
            }
            response.setConfigXml(xml);
        }
        msg.reply(response);
    }

    // --- reports from the service

    public void receiveMessage(CPCAlertMessage msg) {
        Account account = account(msg, null);
        if (account != null && msg.getAlert() != null) {
            synchronized (store) {
                account.alerts.add(msg.getAlert());
                save(null);
            }
            log.info("Alert from guid=" + msg.getRemoteGuid() + ": " + msg.getAlert());
        }
    }

    public void receiveMessage(CPCLogMessage msg) {
        log.log(Level.INFO, "Log from guid=" + msg.getRemoteGuid() + " [" + msg.getLevel() + "] " + msg.getMessage(),
                msg.getException());
    }

    public void receiveMessage(CPCLogCopyMessage msg) {
        logCopier.receiveMessage(msg);
    }

    public void receiveMessage(CPCLogCopyDoneMessage msg) {
        logCopier.receiveMessage(msg);
    }

    public void receiveMessage(CPCBackupLastConnectedMessage msg) {
        Machine self = store.getMachine(msg.getRemoteGuid());
        if (self != null) {
            synchronized (store) {
                self.lastConnected.put(msg.getTargetGuid(), System.currentTimeMillis());
            }
        }
    }

    public void receiveMessage(CPCRestoreStatusMessage msg) {
        log.info("Restore " + (msg.isCompleted() ? "completed" : "status") + " from guid=" + msg.getRemoteGuid()
                + ": " + msg.getRestoreJob());
    }

    // --- helpers

    /**
     * The logged-in, still authorized computer of the request's session, or null after adding
     * LOGIN_REQUIRED to the response.
     */
    private Machine machine(IRequestMessage msg, CPCResponseMessage response) {
        Session session = msg.getSession();
        Integer userId = session != null ? (Integer) session.get(USER_ID) : null;
        RemotePeer remote = session != null ? (RemotePeer) session.get("REMOTE_PEER") : null;
        Machine m = remote != null ? store.getMachine(remote.getGuid()) : null;
        if (userId == null || m == null || m.deauthorized || m.userId != userId.intValue()) {
            if (response != null) {
                response.addError(CPErrors.Global.LOGIN_REQUIRED);
            }
            return null;
        }
        return m;
    }

    private Account account(IRequestMessage msg, CPCResponseMessage response) {
        Machine m = machine(msg, response);
        return m != null ? store.getAccount(m.userId) : null;
    }

    private boolean isOffered(int userId, Machine target) {
        if (target.userId == userId) {
            return true;
        }
        Friendship f = store.getFriendship(userId, target.userId);
        return f != null && f.sideOf(target.userId).offered;
    }

    /**
     * The user and everyone who sees the user's computers or friendship.
     */
    private Set<Integer> friendsOf(int userId) {
        Set<Integer> users = new HashSet<Integer>();
        users.add(userId);
        for (Friendship f : store.getFriendships(userId)) {
            users.add(f.other(userId));
        }
        return users;
    }

    private void save(CPCResponseMessage response) {
        try {
            store.save();
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save the authority store, " + e, e);
            if (response != null) {
                response.addError(CPErrors.Global.SYSTEM);
            }
        }
    }

    private String readDefaultConfig() {
        File file = new File(dataDir, DEFAULT_CONFIG_FILE);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to read " + file + ", " + e, e);
            return null;
        }
    }

    /**
     * Sends each logged-in computer of the given users its social network, except the one named.
     */
    private void pushSocialNetwork(Set<Integer> userIds, long exceptGuid) {
        if (userIds.isEmpty()) {
            return;
        }
        Map<Long, RemotePeer> peers;
        synchronized (online) {
            peers = new HashMap<Long, RemotePeer>(online);
        }
        for (Map.Entry<Long, RemotePeer> e : peers.entrySet()) {
            Machine m = store.getMachine(e.getKey());
            if (m == null || m.guid == exceptGuid || m.deauthorized || !userIds.contains(m.userId)) {
                continue;
            }
            IMessage social;
            synchronized (store) {
                social = store.buildSocialNetwork(m, authority);
            }
            send(e.getValue(), social);
        }
    }

    /**
     * Sends each logged-in computer of the user the service command.
     */
    private void sendCommand(int userId, String command) {
        Map<Long, RemotePeer> peers;
        synchronized (online) {
            peers = new HashMap<Long, RemotePeer>(online);
        }
        for (Map.Entry<Long, RemotePeer> e : peers.entrySet()) {
            Machine m = store.getMachine(e.getKey());
            if (m != null && !m.deauthorized && m.userId == userId) {
                send(e.getValue(), new CPCServiceCommand(command));
            }
        }
    }

    /**
     * Tells a computer that it is deauthorized and forgets its login.
     */
    private void deauthorize(long guid) {
        RemotePeer peer;
        synchronized (online) {
            peer = online.remove(guid);
        }
        if (peer != null) {
            Session session = peer.getSession();
            if (session != null) {
                session.remove(USER_ID);
            }
            send(peer, new CPCDeauthorizeComputerMessage());
        }
    }

    private void send(RemotePeer peer, IMessage message) {
        if (!peer.isConnected()) {
            synchronized (online) {
                online.values().remove(peer);
            }
            return;
        }
        try {
            peer.sendMessage(message);
        } catch (PeerException e) {
            log.fine("Unable to send " + message + " to " + peer + ", " + e);
        }
    }

    static boolean isValidEmail(String email) {
        if (!LangUtils.hasValue(email)) {
            return false;
        }
        String e = email.trim();
        int at = e.indexOf('@');
        return at > 0 && at == e.lastIndexOf('@') && e.indexOf('.', at) > at + 1 && !e.endsWith(".")
                && e.indexOf(' ') < 0;
    }
}
