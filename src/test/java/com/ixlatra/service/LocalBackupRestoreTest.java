/*
 * Runs the backup service as a child JVM in a temporary folder and drives it over a ServiceClient
 * through a folder-archive backup and two restores, with an AuthorityServer running in this JVM.
 * Every message the client's receiver gets is appended to the shared `received` list under its
 * monitor. await and poll scan that list, take out the first match and otherwise wait on the same
 * monitor, so a reply that arrives before the test asks for it is still found. setUp returns only
 * once the UI port accepts and "Service ready" is logged. tearDown stops the client, then the
 * service, then the authority, and then deletes the folder.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlatra.authority.AuthorityServer;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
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
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A folder backed up to a local folder destination through a running service (own JVM and folder,
 * loopback, free ports), driven as the desktop's panels drive it: register through the authority
 * stand-in, set the backup selection, create the folder archive, read the stats, restore. The
 * stand-in's empty licence grants no backup permission, so the scan and the archive side stay
 * refused and the archive holds nothing; the restore from this computer's own archive runs with
 * the account's data key and ends.
 */
public class LocalBackupRestoreTest {

    /**
     * Temporary folder that is the child JVM's working directory; read resolves log paths such as
     * log/service.log.0 against it, and tearDown deletes it.
     */
    private File dir;
    /**
     * The servicePort written into conf/service.xml; isListening probes it and the client connects
     * to it.
     */
    private int uiPort;
    private AuthorityServer authority;
    private Process service;
    private ServiceClient client;
    /** What the service sent, in order; await takes out the first match. */
    private final List<Object> received = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("lorbetec-local").toFile();
        new File(dir, "conf").mkdirs();
        new File(dir, "lang").mkdirs();
        // Copied from paths relative to the test's own working directory into the same relative
        // paths under dir; a missing source file makes Files.copy throw and setUp fail.
        for (String name : new String[] { "conf/default.service.xml", "conf/service.log.properties", "lang/txt.properties" }) {
            Files.copy(new File(name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Three separate free ports: one for the authority, one for the UI, and a third used only
        // in the service's location element.
        int authPort = freePort();
        uiPort = freePort();
        // Written as conf/service.xml next to the copied default.service.xml; it sets the
        // service's location, its UI port and the authority address started just below.
        String custom = "<service version=\"1\"><location>127.0.0.1:" + freePort() + "</location>"
                + "<serviceUIConfig><servicePort>" + uiPort + "</servicePort></serviceUIConfig>"
                + "<servicePeerConfig><authority><address>127.0.0.1:" + authPort + "</address></authority></servicePeerConfig>"
                + "</service>";
        Files.write(new File(dir, "conf/service.xml").toPath(), custom.getBytes(StandardCharsets.UTF_8));
        // The authority runs inside the test JVM and keeps its files in dir/authority.
        authority = AuthorityServer.start("127.0.0.1", authPort, new File(dir, "authority"), null);

        // Appends target/native, resolved against the test's working directory rather than dir, to
        // the current native library path.
        String libPath = System.getProperty("java.library.path") + File.pathSeparator + new File("target/native").getAbsolutePath();
        // The child uses the same java binary and class path, with dir/lang put first; working in
        // dir makes its relative conf/ and log/ paths land there, and its merged stdout and stderr
        // go to service.out.
        service = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File(dir, "lang") + File.pathSeparator + System.getProperty("java.class.path"),
                "-Djava.library.path=" + libPath, "-Djava.awt.headless=true", LorbeTecService.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "service.out")).start();
        // Startup may take up to 60 s, checked every 250 ms.
        long end = System.currentTimeMillis() + 60000;
        // the UI listens while the service still starts; a sign-in waits for it to be ready
        while (!isListening() || !read("log/service.log.0").contains("Service ready")) {
            // Fails at once when the child has exited rather than waiting out the deadline.
            assertTrue("service exited", service.isAlive());
            assertTrue("service not listening", System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
    }

    @After
    public void tearDown() throws Exception {
        // The client stops first, so it is not connected while the service shuts down.
        if (client != null) {
            client.stop();
        }
        // destroy asks the process to end and gives it up to 20 s; only then is it killed
        // forcibly, with a further 10 s wait.
        if (service != null && service.isAlive()) {
            service.destroy();
            if (!service.waitFor(20, TimeUnit.SECONDS)) {
                service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
        if (authority != null) {
            authority.stop();
        }
        try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            // Reverse order puts deeper paths ahead of their parents, so each folder is already
            // empty when it is deleted; failed deletes are ignored.
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void backsUpAFolderToALocalFolderAndRestores() throws Exception {
        // Three source files: a short text, 200 * 1024 = 204800 zero bytes, and an empty file.
        File src = new File(dir, "docs");
        src.mkdirs();
        Files.write(new File(src, "note.txt").toPath(), "hello archive".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "big.bin").toPath(), new byte[200 * 1024]);
        Files.write(new File(src, "empty").toPath(), new byte[0]);
        File dest = new File(dir, "usb");
        dest.mkdirs();

        // The receiver appends the string "connected" on connect and every message as it comes;
        // notifyAll wakes a poll that is waiting on the list.
        client = new ServiceClient("CPD", new IClientReceiver() {
            public void connected() {
                add("connected");
            }

            public void disconnected() {
            }

            public void receiveMessage(Message message) {
                add(message);
            }

            private void add(Object o) {
                synchronized (received) {
                    received.add(o);
                    received.notifyAll();
                }
            }
        }, new Location("127.0.0.1", uiPort));
        client.connect(IServiceMessage.class);
        // Consumes the "connected" marker, so no request is sent before the connection is up.
        await(String.class, s -> true);
        client.getApplicationStatus();
        await(StatusResponseMessage.class, m -> true);

        // the login panel: a new account
        client.login("Ann", "Lee", "ann@example.com", "secret123", null, true, null);
        LoginResponseMessage login = await(LoginResponseMessage.class, m -> true);
        // The message includes the error list in case sign-in fails.
        assertTrue("" + login.getErrors(), login.isSuccess());

        // the service first takes the user's home as the default selection; the user's own choice follows
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s but never fails here; the loop simply ends when the deadline passes.
        while (!read("log/history.log").contains("Backup selection changed") && System.currentTimeMillis() < end) {
            Thread.sleep(250);
        }
        synchronized (received) {
            // Drops everything received so far, so earlier messages cannot satisfy the awaits that
            // follow.
            received.clear();
        }
        // the backup panel's file selection, then the destinations panel's folder
        assertTrue(updateSelection(src).isSuccess());
        client.sendRequest(new CreateFolderArchiveRequestMessage(dest.getPath()), this);
        CreateFolderArchiveResponseMessage created = await(CreateFolderArchiveResponseMessage.class, m -> true);
        assertTrue("" + created.getErrors(), created.isSuccess());
        // The new archive's guid, used to find it in the computer list and in the stats replies.
        final long folderGuid = created.getGuid();

        // the folder is a destination of this computer; its backup reports stats
        client.getComputers(true);
        // ComputersMessages that do not yet list the folder as a target stay in the list, and
        // await keeps waiting for a later one.
        ComputersMessage computers = await(ComputersMessage.class,
                m -> m.getComputers().stream().anyMatch(c -> c.getGuid() == folderGuid && c.isTarget()));
        // get() throws when no computer in the list is marked as self.
        Computer self = computers.getComputers().stream().filter(Computer::isSelf).findFirst().get();
        BackupStatsMessage stats = null;
        // Up to 40 requests with 500 ms each, about 20 s in all; stats of other targets are left
        // in the list.
        for (int i = 0; i < 40 && stats == null; i++) {
            client.getBackupStats(folderGuid);
            stats = poll(BackupStatsMessage.class, m -> m.getBackupStats().getTargetId() == folderGuid, 500);
        }
        assertNotNull("no stats of the folder destination", stats);
        // the licence stays in force: no permission, no scan, nothing in the archive
        assertEquals(0, stats.getBackupStats().getNumFilesBackedUp());
        assertTrue(read("log/service.log.0").contains("No backup permissions"));
        // The archive folder is named by this computer's guid under the destination.
        assertFalse(new File(dest, self.getGuid() + "/cpfmf").exists());

        // the restore panel: this computer's own archive into another folder, keeping existing files
        File out = new File(dir, "restored");
        out.mkdirs();
        // Restores the src path from this computer's own archive into `out`, without overwriting.
        RestoreJob job = restoreJob(self, out.getPath(), src);
        client.addRestore(job, this);
        assertTrue(await(AddRestoreResponseMessage.class, m -> true).isSuccess());
        // The job must complete with no problems counted.
        RestoreStoppedMessage stopped = await(RestoreStoppedMessage.class, m -> true);
        assertTrue(stopped.getRestoreJob().isCompleted());
        assertEquals(0, stopped.getRestoreStats().getProblemCount());

        // a folder that is not there is refused with the service's error
        client.addRestore(restoreJob(self, new File(dir, "missing").getPath(), src), this);
        AddRestoreResponseMessage refused = await(AddRestoreResponseMessage.class, m -> true);
        // Only the first error's id is compared.
        assertEquals(CPErrors.Restore.READ_ONLY, refused.getFirstError().getId());

        // an empty backup selection is taken with the service's warning in the history
        assertTrue(updateSelection(null).isSuccess());
        String history = read("log/history.log");
        // The "+ " line comes from when src was added to the selection earlier.
        assertTrue(history, history.contains("+ " + src.getPath()));
        assertTrue(history, history.contains("No files are selected for backup"));
    }

    /**
     * Source and target guid are both this computer's guid; the job has overwrite off, local
     * restore on, and one restore group holding only the selected path.
     */
    private static RestoreJob restoreJob(Computer self, String restorePath, File selected) {
        RestoreJob job = new RestoreJob(self.getUserId(), self.getGuid(), self.getGuid());
        job.setRestorePath(restorePath);
        job.setOverwrite(false);
        job.setLocalRestore(true);
        PathSet paths = new PathSet();
        paths.addPath(new Path(selected.getPath(), true));
        job.addRestoreGroup(paths, 0L);
        return job;
    }

    /**
     * Reads the service's current config as XML, replaces only the backup path set (empty when
     * folder is null) and sends the whole config back. The reply is matched by its context being
     * this test, so config replies meant for other senders are skipped.
     */
    private UpdateConfigResponseMessage updateSelection(File folder) throws Exception {
        client.getConfig();
        ServiceConfig config = new ServiceConfig();
        config.fromXml(await(GetConfigResponseMessage.class, m -> true).getConfigXml());
        PathSet paths = new PathSet();
        if (folder != null) {
            paths.addPath(new Path(folder.getPath(), true));
        }
        config.serviceBackup.backup.backupPaths.pathSet.setValue(paths);
        client.updateConfig(config, this);
        return await(UpdateConfigResponseMessage.class, m -> m.getContext() == this);
    }

    /**
     * Waits up to 30 s. On timeout it fails with the last 3000 characters of the service log; for
     * a 10000-character log that is the text from index 7000, and a shorter log is shown whole
     * because of Math.max(0, ...).
     */
    private <T> T await(Class<T> type, Predicate<T> test) throws Exception {
        T found = poll(type, test, 30000);
        if (found == null) {
            String log = read("log/service.log.0");
            fail("no " + type.getSimpleName() + "; service log ends:\n" + log.substring(Math.max(0, log.length() - 3000)));
        }
        return found;
    }

    /**
     * Holds the list's monitor while scanning from the oldest entry and removes the first match.
     * Otherwise it waits for the time left, which releases the monitor so the receiver can add
     * messages, and then rescans. It returns null once the deadline has passed, and the caller
     * decides whether that is a failure.
     */
    private <T> T poll(Class<T> type, Predicate<T> test, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (Object o : received) {
                    if (type.isInstance(o) && test.test(type.cast(o))) {
                        // Returning right after the remove means the iteration does not continue
                        // over the changed list.
                        received.remove(o);
                        return type.cast(o);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    private boolean isListening() {
        // A connect within 500 ms means something accepts on the UI port; any IOException counts
        // as not listening.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", uiPort), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String read(String name) throws IOException {
        File f = new File(dir, name);
        // A file that does not exist yet reads as "", so the polling loops keep waiting instead of
        // throwing before the log is written.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a free port; the socket is closed again before the
        // port is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
