/*
 * Runs one AuthorityServer in this JVM and two Service helpers, each a child JVM in its own
 * subfolder with its own UI and peer ports and a ServiceClient connected to its UI. Each helper's
 * receiver puts every message into a queue that next() reads in order, discarding messages of
 * other types. It also records the latest connect or disconnect message per computer guid for
 * awaitPeer. Each test starts both services and registers the first account on the source; the
 * target then either signs in to that account or registers a second one. The tests drive both
 * services through UI messages and check their replies, their computer and user lists and their
 * logs. tearDown stops both services, then the authority, and then deletes the whole folder tree.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.authority.AuthorityServer;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PasswordSaltRequestMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.crypto.StringHasher;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two services in their own JVMs and folders (loopback, free ports) signed in through the authority
 * stand-in as two computers of one account. With inbound backups off the second is no destination
 * and a backup to it is refused; with them on it is, the peers connect, the backup connects over the
 * peer network and is stopped by the licence (the stand-in's empty licence grants no backup
 * permission), a restore from that target finds nothing, and a stopped target shows as not
 * connected, is retried and comes back. PeerBackupRestoreTest sends and restores behind the licence.
 * The account's jobs on the two computers: a password change, a computer deleted from the other one,
 * and (as two accounts) a friend's invitation.
 */
public class PeerBackupTest {
    /**
     * The account the source registers and the target signs into; PASSWORD is what register sets
     * and what login and signIn send.
     */
    private static final String EMAIL = "ann@example.org";
    private static final String PASSWORD = "secret1";
    /**
     * Upper limit in milliseconds for every wait loop and for next().
     */
    private static final long WAIT = 30000;

    /**
     * Temporary folder that holds the authority's folder and one subfolder per service.
     */
    private java.nio.file.Path root;
    private AuthorityServer authority;
    private Service source;
    private Service target;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("lorbetec-p2p");
        int authorityPort = freePort();
        authority = AuthorityServer.start("127.0.0.1", authorityPort, Files.createDirectories(root.resolve("authority"))
                .toFile(), null);
        // Only the source is created with inbound backups on; the target starts with
        // listenForBackup false.
        source = new Service("source", authorityPort, true);
        target = new Service("target", authorityPort, false);
    }

    @After
    public void tearDown() throws Exception {
        for (Service s : new Service[] { source, target }) {
            if (s != null) {
                s.stop();
            }
        }
        authority.stop();
        try (Stream<java.nio.file.Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void backupToOwnSecondComputerConnectsAndStopsAtTheLicence() throws Exception {
        source.start();
        target.start();
        source.register(EMAIL);
        target.login();
        // Both guids are read from each service's identity file.
        long sourceGuid = source.guid();
        long targetGuid = target.guid();

        // inbound backups off on the target: not listening, not offered as a destination, refused
        assertFalse(listening(target.peerPort));
        Computer destination = source.computer(targetGuid);
        assertTrue(destination.isOwn() && !destination.isAvailableTarget());
        // as a client whose list still offers it
        Computer start = (Computer) destination.clone();
        start.setAvailableTarget(true);
        start.setTarget(true);
        source.client.sendRequest(new SaveDestinationMessage(targetGuid, start, null), null);
        assertFalse(source.next(SaveDestinationResponseMessage.class).isSuccess());

        // inbound backups on: the second computer is in the first one's destinations
        ServiceConfig targetConfig = target.config();
        // The setting goes through a full config round trip: read the current config, flip one
        // value and send it back.
        targetConfig.servicePeer.listenForBackup.setValue(true);
        target.client.updateConfig(targetConfig, null);
        assertTrue(target.next(UpdateConfigResponseMessage.class).isSuccess());
        long end = System.currentTimeMillis() + WAIT;
        // Each computer() call clears the queue and asks for a fresh list; the loop polls every
        // 200 ms until the target is offered.
        while (!(destination = source.computer(targetGuid)).isAvailableTarget()) {
            assertTrue("target not offered as a destination", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertTrue(listening(target.peerPort));

        // start backing up a few files to it
        start = (Computer) destination.clone();
        start.setTarget(true);
        source.client.sendRequest(new SaveDestinationMessage(targetGuid, start, null), null);
        assertTrue(source.next(SaveDestinationResponseMessage.class).isSuccess());
        java.nio.file.Path files = Files.createDirectories(source.dir.resolve("files"));
        // Two files to back up: 3 bytes of text and 70000 zero bytes.
        Files.write(files.resolve("one.txt"), "one".getBytes(StandardCharsets.UTF_8));
        Files.write(files.resolve("two.bin"), new byte[70000]);
        ServiceConfig config = source.config();
        // The backup selection is replaced by just the files folder before the scan command
        // starts.
        config.serviceBackup.backup.backupPaths.pathSet.clear();
        config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(files.toString(), true));
        source.client.updateConfig(config, null);
        assertTrue(source.next(UpdateConfigResponseMessage.class).isSuccess());
        source.client.sendCommand("backup.scan");

        // the peers connect over the encrypted channel, the source's target entity connects and asks
        // the target to take it as a source: the licence refuses on both sides
        source.awaitPeer(targetGuid, ComputerConnectedMessage.class);
        // The exact refusal line on the target, ending with the source's guid.
        target.awaitLog("DENIED! Unable to connect to source.  No permission: admin.backup.target - sourceGuid="
                + sourceGuid);
        source.awaitLog("BackupPathsManager does not have permission to run");
        // The target has created no manifest folder for the source.
        assertFalse(Files.exists(target.dir.resolve("manifest/" + sourceGuid)));

        // a restore from that target reaches the source's copy of its manifest, which holds nothing
        source.client.getChildrenFileVersions(sourceGuid, targetGuid, FileId.ROOT_ID, 0, true, null);
        assertEquals(0, source.next(GetChildrenFileVersionsResultMessage.class).getFileVersionSet().getFileVersions()
                .size());

        // the target stops: not connected, with a retry time; it comes back and is connected again
        target.stop();
        ComputerDisconnectedMessage gone = source.awaitPeer(targetGuid, ComputerDisconnectedMessage.class);
        assertEquals(IComputer.DisconnectedCode.UNREACHABLE, gone.getDisconnectedCode());
        assertTrue(gone.getNextRetryTime() > 0);
        Computer stopped = source.computer(targetGuid);
        // The computer list agrees: still a target, not connected, with a reconnect time set.
        assertTrue(stopped.isTarget() && !stopped.isConnected() && stopped.getReconnectTime() > 0);
        // Restarted in the same folder and on the same ports, since both ports are fields chosen
        // when the helper was built.
        target.start();
        source.awaitPeer(targetGuid, ComputerConnectedMessage.class);
    }

    @Test
    public void passwordChangeReachesTheAccountsRunningComputers() throws Exception {
        source.start();
        target.start();
        source.register(EMAIL);
        target.login();
        // The change is made on the source only; the loop checks that the new password is accepted
        // on both computers.
        source.changePassword(PASSWORD, "newsecret34");
        for (Service s : new Service[] { source, target }) {
            s.awaitPassword("newsecret34");
            // After the change the old password gets exactly one error, id 1013.
            assertEquals(Arrays.asList(new CPErrors.Error(1013)), s.signIn(PASSWORD));
        }
        // a second change from the same computer
        source.changePassword("newsecret34", "other5678");
        target.awaitPassword("other5678");
    }

    @Test
    public void computerDeletedOnTheOtherOneIsDeauthorized() throws Exception {
        source.start();
        target.start();
        source.register(EMAIL);
        target.login();
        // A clone of the target's entry in the source's list, marked deleted and saved back
        // through the source.
        Computer deleted = (Computer) source.computer(target.guid()).clone();
        deleted.setDeleted(true);
        // Clearing the target's queue first means the UpdateLicenseMessage read below arrives
        // after the save.
        target.messages.clear();
        source.client.sendRequest(new SaveDestinationMessage(deleted.getGuid(), deleted, null), null);
        assertTrue(source.next(SaveDestinationResponseMessage.class).isSuccess());
        // The target gets a licence update that is no longer authenticated.
        assertFalse(target.next(UpdateLicenseMessage.class).isAuthenticated());
    }

    @Test
    public void friendInvitationIsSeenByTheInviteeAndAccepted() throws Exception {
        source.start();
        target.start();
        source.register(EMAIL);
        // An invitation needs only the invitee's e-mail; the user id is 0.
        User bob = new User();
        bob.setEmail("bob@example.org");
        source.client.sendRequest(new SaveFriendMessage(0, bob, null, false), null);
        assertTrue(source.next(SaveFriendResponseMessage.class).isSuccess());

        // bob registers, finds ann's invitation and accepts it as the desktop does
        target.register("bob@example.org");
        User ann = (User) target.user(EMAIL).clone();
        assertTrue(ann.isInvited() && ann.isFriendshipInitiator());
        // Accepting sends back the inviter's entry with its status set to ACCEPTED and the
        // inviter's user id.
        ann.setFriendshipStatus(User.FriendshipStatus.ACCEPTED);
        target.client.sendRequest(new SaveFriendMessage(ann.getUserId(), ann, null, false), null);
        assertTrue(target.next(SaveFriendResponseMessage.class).isSuccess());
        long end = System.currentTimeMillis() + WAIT;
        // Polls the inviter's friends list every 200 ms until the acceptance shows there.
        while (!source.user("bob@example.org").isAccepted()) {
            assertTrue("acceptance not seen by the inviter", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * A service in its own folder and JVM, with a client on its UI port that keeps what it hears.
     */
    private class Service implements IClientReceiver {
        /**
         * The service's working folder, which holds its conf, lang and log files and its captured
         * output.
         */
        final java.nio.file.Path dir;
        /**
         * Both ports are chosen once per helper, so a restart reuses them along with the config
         * file that names them.
         */
        final int uiPort = freePort();
        final int peerPort = freePort();
        /**
         * Every message from the service in arrival order; next() consumes it, and several helpers
         * clear it before sending a request.
         */
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
        /**
         * Holds only the latest connect or disconnect message per computer guid; a newer one
         * replaces the older one.
         */
        final Map<Long, Message> peerEvents = new ConcurrentHashMap<Long, Message>();
        Process process;
        ServiceClient client;

        /**
         * Copies the shipped conf and lang files into the service's own subfolder and writes its
         * settings to conf/my.service.xml. The `inbound` flag becomes listenForBackup, and two
         * logger categories are set to FINE in conf/my.log.properties.
         */
        Service(String name, int authorityPort, boolean inbound) throws IOException {
            dir = Files.createDirectories(root.resolve(name));
            Files.createDirectories(dir.resolve("conf"));
            Files.createDirectories(dir.resolve("lang"));
            for (String f : new String[] { "conf/default.service.xml", "conf/service.log.properties",
                    "lang/txt.properties" }) {
                Files.copy(new File(f).toPath(), dir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
            }
            // the computer's identity in its own folder: two services on one machine are two computers
            String custom = "<service version=\"1\"><location>127.0.0.1:" + peerPort + "</location>"
                    + "<serviceUIConfig><servicePort>" + uiPort + "</servicePort></serviceUIConfig>"
                    + "<servicePeerConfig><authority><address>127.0.0.1:" + authorityPort + "</address></authority>"
                    + "<identityFile>conf/identity.properties</identityFile>"
                    + "<listenForBackup>" + inbound + "</listenForBackup></servicePeerConfig></service>";
            Files.write(dir.resolve("conf/my.service.xml"), custom.getBytes(StandardCharsets.UTF_8));
            Files.write(dir.resolve("conf/my.log.properties"),
                    "com.ixlatra.service.backup.level=FINE\ncom.renrilin.backup.path.level=FINE\n".getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Launches the child JVM in dir with output appended to service.out, so a restart keeps
         * the earlier run's output. It waits up to 60 s for the UI port, then for the ready line
         * in the log, and only then connects a new client.
         */
        void start() throws Exception {
            String libPath = System.getProperty("java.library.path") + File.pathSeparator
                    + new File("target/native").getAbsolutePath();
            List<String> cmd = new ArrayList<String>(Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", dir.resolve("lang") + File.pathSeparator + System.getProperty("java.class.path"),
                    "-Djava.library.path=" + libPath, "-Djava.awt.headless=true", LorbeTecService.class.getName()));
            process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("service.out").toFile())).start();
            long end = System.currentTimeMillis() + 60000;
            while (!listening(uiPort)) {
                assertTrue("service exited: " + read("service.out"), process.isAlive());
                assertTrue("service not listening", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
            // the UI answers before the peer network is up
            awaitLog("CSM:: Service ready");
            // Messages left over from an earlier run must not satisfy the new run's next() calls.
            messages.clear();
            client = new ServiceClient(PeerBackupTest.class.getSimpleName(), this, new Location("127.0.0.1", uiPort));
            client.connect(IServiceMessage.class);
        }

        /**
         * Safe to call twice: the client is set to null and the process is only destroyed while
         * alive. The process gets up to 30 s after destroy before it is killed forcibly.
         */
        void stop() throws Exception {
            if (client != null) {
                client.stop();
                client = null;
            }
            if (process != null && process.isAlive()) {
                process.destroy();
                if (!process.waitFor(30, TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                }
            }
        }

        /**
         * Registers with the plain password and the register flag set, and requires success.
         */
        void register(String email) throws Exception {
            client.login("Ann", "Lee", email, PASSWORD, null, true, null);
            LoginResponseMessage login = next(LoginResponseMessage.class);
            assertTrue(login.getErrors().toString(), login.isSuccess());
        }

        /**
         * Signing in succeeds only when the answer's error list is empty.
         */
        void login() throws Exception {
            assertEquals(new ArrayList<CPErrors.Error>(), signIn(PASSWORD));
        }

        /** As the desktop signs in: the salt first, then the salted hash; the answer's errors. */
        List<CPErrors.Error> signIn(String password) throws Exception {
            byte[] salt = salt();
            // The register flag is false and the password travels only as its C42 hash with the
            // account's salt.
            client.login(null, null, EMAIL, StringHasher.C42.hash(password, salt), null, false, null);
            return next(LoginResponseMessage.class).getErrors();
        }

        /**
         * Asks the service for the account's password salt and requires a successful answer.
         */
        byte[] salt() throws Exception {
            client.sendRequest(new PasswordSaltRequestMessage(EMAIL, null), null);
            PasswordSaltResponseMessage salt = next(PasswordSaltResponseMessage.class);
            assertTrue(salt.getErrors().toString(), salt.isSuccess());
            return salt.getPasswordSalt();
        }

        /** As the Settings' security tab: the current password hashed with the stored one's salt. */
        void changePassword(String current, String password) throws Exception {
            // The current password is hashed with a freshly fetched salt, and the new one is
            // passed as plain text.
            client.changePassword(StringHasher.C42.hash(current, salt()), password);
            ChangePasswordResultMessage changed = next(ChangePasswordResultMessage.class);
            assertTrue(changed.getErrors().toString(), changed.isSuccess());
        }

        /** Waits until a sign-in with the password is accepted. */
        void awaitPassword(String password) throws Exception {
            long end = System.currentTimeMillis() + WAIT;
            while (!signIn(password).isEmpty()) {
                assertTrue(password + " not taken", System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }

        /** The user of the e-mail as this service's friends list shows it. */
        User user(String email) throws Exception {
            messages.clear();
            client.getComputers(true);
            for (User u : next(UsersMessage.class).getUsers()) {
                if (email.equals(u.getEmail())) {
                    return u;
                }
            }
            throw new AssertionError("no user " + email);
        }

        /** The computer as this service's destination list shows it. */
        Computer computer(long guid) throws Exception {
            messages.clear();
            client.getComputers(true);
            for (Computer c : next(ComputersMessage.class).getComputers()) {
                if (c.getGuid() == guid) {
                    return c;
                }
            }
            throw new AssertionError("no computer " + guid);
        }

        /**
         * Parses the text after "guid=" up to the first whitespace: for "guid=42\nkey=x" it
         * returns 42. A file without "guid=" fails the assertion and shows the file's content.
         */
        long guid() throws IOException {
            String id = read("conf/identity.properties");
            int at = id.indexOf("guid=");
            assertTrue(id, at >= 0);
            return Long.parseLong(id.substring(at + 5).split("\\s")[0]);
        }

        /**
         * Clears the queue first, so the GetConfigResponseMessage read is the reply to this
         * request.
         */
        ServiceConfig config() throws Exception {
            messages.clear();
            client.getConfig();
            ServiceConfig config = new ServiceConfig();
            config.fromXml(next(GetConfigResponseMessage.class).getConfigXml());
            return config;
        }

        /** Waits until the last word on the computer's connection is of the given type. */
        <T> T awaitPeer(long guid, Class<T> type) throws Exception {
            long end = System.currentTimeMillis() + WAIT;
            while (!type.isInstance(peerEvents.get(guid))) {
                assertTrue("no " + type.getSimpleName() + " of " + guid, System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
            return type.cast(peerEvents.get(guid));
        }

        void awaitLog(String text) throws Exception {
            long end = System.currentTimeMillis() + WAIT;
            while (!read("log/service.log.0").contains(text)) {
                assertTrue("not logged: " + text, System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }

        <T> T next(Class<T> type) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT;
            while (true) {
                Message m = messages.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                assertNotNull("no " + type.getSimpleName() + " within " + WAIT + " ms", m);
                if (type.isInstance(m)) {
                    return type.cast(m);
                }
            }
        }

        String read(String name) throws IOException {
            java.nio.file.Path p = dir.resolve(name);
            return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
        }

        public void connected() {
        }

        public void disconnected() {
        }

        /**
         * Connect and disconnect messages are recorded per guid and are also queued like every
         * other message.
         */
        public void receiveMessage(Message message) {
            if (message instanceof ComputerConnectedMessage) {
                peerEvents.put(((ComputerConnectedMessage) message).getGuid(), message);
            } else if (message instanceof ComputerDisconnectedMessage) {
                peerEvents.put(((ComputerDisconnectedMessage) message).getGuid(), message);
            }
            messages.add(message);
        }
    }

    /**
     * A connect within 500 ms counts as listening; any IOException as not listening.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lets the OS pick a free port and turns an IOException into an unchecked
     * IllegalStateException.
     */
    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
