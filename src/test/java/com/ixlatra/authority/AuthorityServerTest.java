package com.ixlatra.authority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCPasswordSaltRequestMessage;
import com.ixlatra.common.cpc.message.CPCPasswordSaltResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerEventAdapter;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.JoinEvent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The authority stand-in on a loopback port, reached by client peers that send the CPC messages the
 * way the service's PeerController builds them.
 */
public class AuthorityServerTest {
    private static final String LOOPBACK = "127.0.0.1";

    private File data;
    private int port;
    private AuthorityServer server;
    private final List<Client> clients = new ArrayList<Client>();

    @BeforeClass
    public static void startFactory() {
        PeerFactory.getInstance().start();
    }

    @AfterClass
    public static void stopFactory() {
        PeerFactory.getInstance().stop();
    }

    @Before
    public void startAuthority() throws Exception {
        data = Files.createTempDirectory("authority").toFile();
        port = freePort();
        server = AuthorityServer.start(LOOPBACK, port, data, null);
    }

    @After
    public void stopAll() {
        for (Client c : clients) {
            c.peer.close();
        }
        server.stop();
    }

    @Test
    public void registerThenLogInWithTheSaltedHashAfterARestart() throws Exception {
        Client a = connect(7201L);
        CPCLoginResponseMessage reg = a.request(register(a, "ann@example.org", "secret1"), CPCLoginResponseMessage.class);
        assertTrue(reg.errorSet().toString(), reg.isSuccess());
        assertNotNull(reg.getLoginKey());
        assertNotNull(reg.getBackupKey2());
        Computer self = find(reg.getSocial(), 7201L);
        assertTrue(self.isSelf());
        assertNotNull(self.getBackupCode());
        assertNotNull(find(reg.getSocial(), Computer.INITIAL_CPC_GUID));
        // a second registration of the e-mail is refused
        Client b = connect(7202L);
        assertEquals(Integer.valueOf(CPErrors.Login.DUPLICATE_ACCOUNT),
                b.request(register(b, "ANN@example.org", "other"), CPCLoginResponseMessage.class).firstError());

        // the accounts are kept on disk
        b.peer.close();
        clients.remove(b);
        server.stop();
        port = freePort();
        server = AuthorityServer.start(LOOPBACK, port, data, null);
        Client c = connect(7203L);
        CPCPasswordSaltResponseMessage salt = c.request(new CPCPasswordSaltRequestMessage("ann@example.org"),
                CPCPasswordSaltResponseMessage.class);
        assertTrue(salt.isSuccess());
        CPCLoginResponseMessage login = c.request(login(c, "ann@example.org",
                StringHasher.C42.hash("secret1", salt.getPasswordSalt())), CPCLoginResponseMessage.class);
        assertTrue(login.errorSet().toString(), login.isSuccess());
        assertEquals(reg.getUserId(), login.getUserId());
        // the data key stays the one the first computer brought
        assertEquals(reg.getBackupKey2(), login.getBackupKey2());
        // both computers of the user are in the network
        assertTrue(find(login.getSocial(), 7201L).isOwn());

        CPCLoginResponseMessage wrong = c.request(login(c, "ann@example.org",
                StringHasher.C42.hash("secret2", salt.getPasswordSalt())), CPCLoginResponseMessage.class);
        assertEquals(Integer.valueOf(CPErrors.Login.INVALID_LOGIN_PASSWORD), wrong.firstError());
        assertEquals(Integer.valueOf(CPErrors.Login.INVALID_LOGIN_EMAIL),
                c.request(new CPCPasswordSaltRequestMessage("nobody@example.org"),
                        CPCPasswordSaltResponseMessage.class).firstError());
    }

    @Test
    public void friendInvitationIsSeenByTheInviteeAndAccepted() throws Exception {
        Client a = connect(7211L);
        Client b = connect(7212L);
        int annId = a.request(register(a, "ann@example.org", "pw-ann"), CPCLoginResponseMessage.class).getUserId();
        // bob is invited before he registers
        User invite = new User();
        invite.setEmail("bob@example.org");
        CPCSaveFriendResponseMessage sent = a.request(new CPCSaveFriendMessage(invite), CPCSaveFriendResponseMessage.class);
        assertTrue(sent.errorSet().toString(), sent.isSuccess());
        assertEquals(Integer.valueOf(CPErrors.FriendInvite.FRIENDSHIP_ALREADY_EXISTS),
                a.request(new CPCSaveFriendMessage(invite), CPCSaveFriendResponseMessage.class).firstError());

        CPCLoginResponseMessage bob = b.request(register(b, "bob@example.org", "pw-bob"), CPCLoginResponseMessage.class);
        assertTrue(bob.isSuccess());
        User ann = user(bob.getSocial(), annId);
        assertTrue(ann.isInvited() && ann.isFriendshipInitiator());
        // not friends yet: none of ann's computers
        assertEquals(null, findOrNull(bob.getSocial(), 7211L));

        User accept = (User) ann.clone();
        accept.setFriendshipStatus(User.FriendshipStatus.ACCEPTED);
        accept.setOffered(true);
        assertTrue(b.request(new CPCSaveFriendMessage(accept), CPCSaveFriendResponseMessage.class).isSuccess());

        // ann's computer hears of it: bob accepted her invitation, offers her space, and his computer is a target
        CPCSocialNetworkChangedMessage pushed = a.nextPush(CPCSocialNetworkChangedMessage.class);
        while (!user(pushed, bob.getUserId()).isAccepted()) {
            pushed = a.nextPush(CPCSocialNetworkChangedMessage.class);
        }
        User bobSeen = user(pushed, bob.getUserId());
        assertFalse(bobSeen.isFriendshipInitiator());
        assertTrue(find(pushed, 7212L).isAvailableTarget());
    }

    @Test
    public void licenceKeyIsRefusedAndLoginGrantsNoPermission() throws Exception {
        Client a = connect(7221L);
        CPCLoginResponseMessage reg = a.request(register(a, "ann@example.org", "pw"), CPCLoginResponseMessage.class);
        assertFalse(reg.getLicense().isAuthorized("admin.backup"));
        assertTrue(reg.getLicense().getPermissions().isEmpty());

        User me = user(reg.getSocial(), reg.getUserId());
        CPCAccountResponseMessage refused = a.request(new CPCAccountMessage(me, "ABCD-EFGH-IJKL", false),
                CPCAccountResponseMessage.class);
        assertEquals(Integer.valueOf(CPErrors.AccountInformation.LICENSE_KEY_INVALID), refused.firstError());
        assertEquals(null, refused.getLicense());
    }

    @Test
    public void deletedComputerIsDeauthorizedAndItsLoginKeyRefused() throws Exception {
        Client a = connect(7241L);
        Client b = connect(7242L);
        CPCLoginResponseMessage first = a.request(register(a, "ann@example.org", "pw"), CPCLoginResponseMessage.class);
        CPCPasswordSaltResponseMessage salt = b.request(new CPCPasswordSaltRequestMessage("ann@example.org"),
                CPCPasswordSaltResponseMessage.class);
        CPCLoginResponseMessage second = b.request(login(b, "ann@example.org",
                StringHasher.C42.hash("pw", salt.getPasswordSalt())), CPCLoginResponseMessage.class);
        assertTrue(second.isSuccess());

        // a reauthorization with the login key works until the computer is deleted from the other one
        CPCLoginMessage reauth = new CPCLoginMessage("ann@example.org", first.getLoginKey(), 7241L, "app", "pc",
                LOOPBACK, 1, false);
        assertTrue(a.request(reauth, CPCLoginResponseMessage.class).isSuccess());
        Computer annPc = (Computer) find(second.getSocial(), 7241L).clone();
        annPc.setDeleted(true);
        assertTrue(b.request(new CPCSaveComputerMessage(annPc), CPCSaveComputerResponseMessage.class).isSuccess());
        a.nextPush(CPCDeauthorizeComputerMessage.class);
        assertEquals(Integer.valueOf(CPErrors.Reauthorize.INACTIVE_COMPUTER),
                a.request(new CPCLoginMessage("ann@example.org", first.getLoginKey(), 7241L, "app", "pc", LOOPBACK, 1,
                        false), CPCLoginResponseMessage.class).firstError());
    }

    @Test
    public void olderClientIsOfferedThePatchesOfItsOs() throws Exception {
        long version = CPVersion.getVersion();
        File patches = new File(data, "patches");
        File linux = new File(patches, "linux/upgrade");
        assertTrue(linux.mkdirs());
        Files.write(new File(linux, (version - 10) + ".jar").toPath(), new byte[] { 1, 2, 3 });
        Files.write(new File(linux, (version - 30) + ".jar").toPath(), new byte[] { 4 });
        new File(patches, "win/upgrade").mkdirs();
        Files.write(new File(patches, "win/upgrade/" + (version - 10) + ".jar").toPath(), new byte[] { 5 });
        server.stop();
        port = freePort();
        server = AuthorityServer.start(LOOPBACK, port, data, patches);

        Client c = connect(7231L);
        CPCVersionMessage2 old = new CPCVersionMessage2(version - 20);
        old.setProperty(CPCVersionMessage2.Property.OS_NAME, "Linux");
        c.authority.sendMessage(old);
        CPCVersionResponseMessage2 answer = c.next(CPCVersionResponseMessage2.class);
        assertEquals(1, answer.getPatchFiles().size());
        CPCVersionResponseMessage2.PatchFile patch = answer.getPatchFiles().get(0);
        assertEquals(version - 10, patch.getVersion());
        assertEquals(3, patch.getSize());
        assertTrue(patch.getUrl(), new File(new URI(patch.getUrl())).isFile());
    }

    // --- helpers

    private Client connect(long guid) throws Exception {
        Client c = new Client(guid);
        clients.add(c);
        c.peer.getPeerList().connectPeer(new PeerLocation(Computer.INITIAL_CPC_GUID, LOOPBACK, port));
        JoinEvent join = c.joins.poll(10, TimeUnit.SECONDS);
        assertNotNull("no join within 10 s", join);
        c.authority = join.getTargetPeer();
        // the version handshake the service opens with: same version, no patches by default
        c.authority.sendMessage(new CPCVersionMessage2(CPVersion.getVersion()));
        CPCVersionResponseMessage2 version = c.next(CPCVersionResponseMessage2.class);
        assertEquals(CPVersion.getVersion(), version.getVersion());
        assertTrue(version.getPatchFiles().isEmpty());
        return c;
    }

    private static CPCLoginMessage register(Client c, String email, String password) {
        SecurityKey key1 = SecurityKey.generateKey();
        return new CPCLoginMessage(email, StringHasher.C42.hash(password), c.peer.getGuid(), "app", true, "First",
                "Last", null, "pc-" + c.peer.getGuid(), LOOPBACK, c.peer.getLocation().getPort(), false, key1,
                key1.buildEncryptedKey(password));
    }

    private static CPCLoginMessage login(Client c, String email, String passwordHash) {
        SecurityKey key1 = SecurityKey.generateKey();
        return new CPCLoginMessage(email, passwordHash, c.peer.getGuid(), "app", false, null, null, null,
                "pc-" + c.peer.getGuid(), LOOPBACK, c.peer.getLocation().getPort(), false, key1,
                key1.buildEncryptedKey(passwordHash));
    }

    private static Computer find(CPCSocialNetworkChangedMessage social, long guid) {
        Computer c = findOrNull(social, guid);
        assertNotNull("no computer " + guid + " in " + social, c);
        return c;
    }

    private static Computer findOrNull(CPCSocialNetworkChangedMessage social, long guid) {
        for (Computer c : social.getComputers()) {
            if (c.getGuid() == guid) {
                return c;
            }
        }
        return null;
    }

    private static User user(CPCSocialNetworkChangedMessage social, int userId) {
        for (User u : social.getUsers()) {
            if (u.getUserId() == userId) {
                return u;
            }
        }
        throw new AssertionError("no user " + userId + " in " + social);
    }

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /**
     * A peer standing for a service: keeps what the authority sends, replies and pushes apart.
     */
    public static class Client extends PeerEventAdapter implements IPeerAgent {
        final Peer peer;
        RemotePeer authority;
        final BlockingQueue<JoinEvent> joins = new LinkedBlockingQueue<JoinEvent>();
        final BlockingQueue<IMessage> replies = new LinkedBlockingQueue<IMessage>();
        final BlockingQueue<IMessage> pushes = new LinkedBlockingQueue<IMessage>();

        Client(long guid) throws Exception {
            peer = PeerFactory.getInstance().create(guid);
            peer.addListener(this, JoinEvent.class);
            peer.addAgent(this);
            peer.listen(LOOPBACK, freePort());
        }

        public void startUp(Session session) {
            session.setMessageReceiver(new MessageReceiverProxy(this), ICPCSourceMessage.class);
        }

        public void tearDown(Session session) {
        }

        @Override
        public void handleEvent(JoinEvent event) {
            joins.add(event);
        }

        public void receiveMessage(IMessage msg) {
            // a message without a request id is a push, anything else is a reply
            if (msg instanceof CPCResponseMessage && ((CPCResponseMessage) msg).getRequestId() == 0) {
                pushes.add(msg);
            } else {
                replies.add(msg);
            }
        }

        <T> T request(IRequestMessage msg, Class<T> type) throws Exception {
            authority.sendRequest(msg);
            return next(type);
        }

        <T> T next(Class<T> type) throws InterruptedException {
            IMessage m = replies.poll(10, TimeUnit.SECONDS);
            assertNotNull("no reply within 10 s", m);
            assertEquals(type, m.getClass());
            return type.cast(m);
        }

        /** The next pushed message of the given type, skipping others. */
        <T> T nextPush(Class<T> type) throws InterruptedException {
            while (true) {
                IMessage m = pushes.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + type.getSimpleName() + " within 10 s", m);
                if (type.isInstance(m)) {
                    return type.cast(m);
                }
            }
        }
    }
}
