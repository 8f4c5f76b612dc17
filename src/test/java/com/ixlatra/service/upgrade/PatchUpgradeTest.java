/*
 * Runs the whole patch flow end to end. An authority server serves a patch from its folder. The
 * service is started twice as a separate Java process whose version comes from its command line.
 * The first run reports a version below the patch's toVersion, so it registers through a UI
 * client, is offered the patch, downloads it and runs its script. The process then exits. The
 * second run reports the patch's version, signs in again and must stay up without applying
 * anything. A marker file that the script appends to proves the script ran exactly once. Ports are
 * taken fresh, and the temporary root is deleted in tearDown.
 */
package com.ixlatra.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.authority.AuthorityServer;
import com.ixlatra.common.CPVersion;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.IServiceMessage;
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
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A service one version behind the authority stand-in registers, is offered the patch in the
 * stand-in's patch folder, downloads it into its upgrade folder and applies it (its command runs
 * once, the service stops); started again as the new version it applies nothing.
 */
public class PatchUpgradeTest {

    /**
     * This limit is used both for waiting until the service is ready and for waiting until the
     * first process exits.
     */
    private static final long TIMEOUT_MS = 60000;

    private final long newVersion = CPVersion.getVersion();
    /**
     * Kept below newVersion, which is both the patch's toVersion and the jar's file name, so the
     * first run counts as outdated.
     */
    private final long oldVersion = newVersion - 86400000L;
    private Path root;
    private Path dir;
    private File marker;
    private int uiPort;
    private AuthorityServer authority;
    private ServiceClient client;
    private Process service;

    @Before
    public void setUp() throws Exception {
        // not a "junit" folder: AppConfig.save() writes nothing under such a path
        root = Files.createTempDirectory("lorbetec-patch");
        File patches = root.resolve("patches").toFile();
        marker = root.resolve("applied.txt").toFile();
        // The patch goes under linux/upgrade/ in the patches folder handed to the authority, named
        // by the version it upgrades to.
        writePatch(new File(patches, "linux/upgrade/" + newVersion + ".jar"));
        int authorityPort = freePort();
        // The authority's own data goes in a separate folder under root, next to the patches it
        // serves.
        authority = AuthorityServer.start("127.0.0.1", authorityPort, Files.createDirectories(root.resolve("authority")).toFile(), patches);

        dir = root.resolve("service");
        // The relative names resolve against the test process's working directory. Each file is
        // copied into the service folder at the same relative place.
        for (String name : new String[] { "conf/default.service.xml", "conf/default.handlers", "conf/service.log.properties", "lang/txt.properties" }) {
            Files.createDirectories(dir.resolve(name).getParent());
            Files.copy(new File(name).toPath(), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        uiPort = freePort();
        // This config gives the service its own listen address, the UI port the client uses and
        // the authority's address. It sets upgradeDelay to 0 and puts the identity file inside the
        // service folder.
        String custom = "<service version=\"1\"><location>127.0.0.1:" + freePort() + "</location>"
                + "<serviceUIConfig><servicePort>" + uiPort + "</servicePort></serviceUIConfig>"
                + "<servicePeerConfig><upgradeDelay>0</upgradeDelay><identityFile>" + dir.resolve("conf/identity")
                + "</identityFile><authority><address>127.0.0.1:" + authorityPort + "</address></authority>"
                + "</servicePeerConfig></service>";
        Files.write(dir.resolve("conf/service.xml"), custom.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.stop();
        }
        // A service still running, for example after a failed assert, is killed, so the authority
        // and the folder can be torn down.
        if (service != null && service.isAlive()) {
            service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        authority.stop();
        try (Stream<Path> files = Files.walk(root)) {
            // Paths are sorted in reverse order so children come before their parents, so each
            // folder is empty by the time it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void patchIsFetchedAndAppliedOnce() throws Exception {
        // startService returns only once the UI port accepts connections and the log shows
        // readiness, so the client can connect right away.
        startService(oldVersion, "first.out");
        client = new ServiceClient("PatchUpgradeTest", new Registrar(), new Location("127.0.0.1", uiPort));
        client.connect(IServiceMessage.class);

        // registered, the service meets the authority, is offered the patch, fetches and applies it
        assertTrue("service did not stop for the patch: " + read("first.out"), service.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        // The script appends a line on each run. Exactly one "applied" line therefore means the
        // patch command ran once.
        assertEquals(Arrays.asList("applied"), Files.readAllLines(marker.toPath()));
        assertTrue(Files.exists(dir.resolve("upgrade/" + newVersion + ".jar")));
        assertTrue(read("upgrade/upgrade.properties").contains("toVersion=" + newVersion));
        assertTrue(read("conf/my.service.xml").contains("<upgradeVersion>" + newVersion + "</upgradeVersion>"));
        client.stop();
        client = null;

        // the installed new version starts, signs in again and has nothing to apply
        startService(newVersion, "second.out");
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Polls the second log until the sign-in line appears. It fails if the process dies or the
        // limit passes.
        while (!read("second.out").contains("AUTHORIZE with CPC")) {
            assertTrue("no sign-in: " + read("second.out"), System.currentTimeMillis() < end && service.isAlive());
            Thread.sleep(250);
        }
        // Gives the signed-in service a short time to start applying something before the test
        // checks that it has not.
        Thread.sleep(2000);
        assertTrue(service.isAlive());
        assertFalse(read("second.out").contains("Applying patch"));
        assertEquals(1, Files.readAllLines(marker.toPath()).size());
        // The config's upgradeVersion is now written as null, so the second run cleared the marker
        // that the first run wrote.
        assertTrue(read("conf/my.service.xml").contains("<upgradeVersion null=\"true\"/>"));
    }

    /**
     * Registers a new account once connected, as the desktop's sign-up does (public: the client
     * calls it by reflection).
     */
    public class Registrar implements IClientReceiver {
        /**
         * The client calls this on connection, and the account it registers is what starts the
         * exchange with the authority.
         */
        public void connected() {
            client.login("Ann", "Lee", "ann@example.com", "secret123", "", true, "");
        }

        public void disconnected() {
        }

        public void receiveMessage(Message message) {
        }
    }

    /**
     * A patch as SystemUpgrade reads it: upgrade.properties and the command it names.
     */
    private void writePatch(File jar) throws IOException {
        // The jar is a plain zip with two entries. The properties file names upgrade.sh as the
        // command and carries the from and to versions.
        jar.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
            put(zip, "upgrade.properties", "command=upgrade.sh\nfromVersion=" + oldVersion + "\ntoVersion=" + newVersion + "\n");
            // The script appends with >> to the absolute marker path, so it writes to the same
            // file whatever folder it runs in.
            put(zip, "upgrade.sh", "#!/bin/sh\necho applied >> '" + marker.getAbsolutePath() + "'\n");
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Starts the service with the test's own Java and classpath, with the service's lang folder
     * put first. The native library folder is added to the library path. The version=... argument
     * sets the version the process reports. Output and errors go to a file in the service folder,
     * which the read helper polls.
     */
    private void startService(long version, String out) throws Exception {
        String libPath = System.getProperty("java.library.path") + File.pathSeparator
                + new File("target/native").getAbsolutePath();
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", dir.resolve("lang") + File.pathSeparator + System.getProperty("java.class.path"),
                "-Djava.library.path=" + libPath, "-Djava.awt.headless=true", "-Dc42.system.build.env=dev",
                LorbeTecService.class.getName(), "version=" + version));
        service = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(out).toFile()).start();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Both the open port and the "Service ready" line are needed. The loop fails at once if
        // the process exits and otherwise after TIMEOUT_MS.
        while (!isListening() || !read(out).contains("Service ready")) {
            assertTrue("service exited: " + read(out), service.isAlive());
            assertTrue("service not listening: " + read(out), System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
    }

    private boolean isListening() {
        try (Socket s = new Socket()) {
            // A connection accepted within 500 ms counts as listening. Any IOException, including
            // a timeout, counts as not yet.
            s.connect(new InetSocketAddress("127.0.0.1", uiPort), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String read(String name) throws IOException {
        Path p = dir.resolve(name);
        // Returns "" for a file not yet written, so the polling loops and the failure messages
        // work before the service has produced output.
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            // Reads the port the system picked, then closes the socket so the caller can use that
            // port.
            return s.getLocalPort();
        }
    }
}
