/*
 * Runs DownloadManager against a small HTTP server on loopback that answers every path under
 * /upgrade/ with the same fixed bytes. One test lets start download a patch in the background and
 * waits on a latch that the manager's handler releases. One calls download directly with a wrong
 * checksum and checks that the handler is not called and nothing is kept. A third checks which
 * version-named jars removeUpgrades deletes.
 */
package com.ixlatra.service.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DownloadManager fetches the patches CPC offers over http (loopback) and keeps only those whose
 * MD5 matches.
 */
public class DownloadManagerTest {

    private static final byte[] PATCH = "patch bytes".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private File upgradeDir;
    /**
     * Counted down only by the handler given to DownloadManager, so a count still at 1 means the
     * manager never reported a download.
     */
    private final CountDownLatch downloaded = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. url() reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upgrade/", exchange -> {
            // Sends the exact content length, so the manager gets a complete body of PATCH.length
            // bytes.
            exchange.sendResponseHeaders(200, PATCH.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PATCH);
            }
        });
        server.start();
        upgradeDir = new File(tmp.getRoot(), "upgrade");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upgrade/" + name;
    }

    @Test
    public void downloadsVerifiedPatchAndTellsHandler() throws Exception {
        // The digest is taken over the same bytes the server sends, so the checksum check passes.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(PATCH);
        DownloadManager mgr = new DownloadManager(downloaded::countDown, upgradeDir);
        // start runs the download in the background, so the test waits on the latch before it
        // looks at the folder.
        mgr.start(Collections.singletonList(new PatchFile(1300, url("1300.jar"), md5, PATCH.length)), null);

        assertTrue("handler not told", downloaded.await(10, TimeUnit.SECONDS));
        assertArrayEquals(PATCH, Files.readAllBytes(new File(upgradeDir, "1300.jar").toPath()));
        // Once the download is done, only the final jar may remain, with no temporary file next to
        // it.
        assertFalse(new File(upgradeDir, "1300.jar.tmp").exists());
    }

    @Test
    public void dropsPatchWithWrongChecksum() throws Exception {
        DownloadManager mgr = new DownloadManager(downloaded::countDown, upgradeDir);
        // Sixteen zero bytes have the length of an MD5 digest but cannot match the served bytes,
        // so download must return false.
        assertFalse(mgr.download(new PatchFile(1300, url("1300.jar"), new byte[16], PATCH.length)));
        assertEquals(1, downloaded.getCount());
        String[] left = upgradeDir.list();
        // File.list returns null when the folder was never created, which the test also counts as
        // empty.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void removesOnlyNewerUpgrades() throws Exception {
        upgradeDir.mkdirs();
        new File(upgradeDir, "1200.jar").createNewFile();
        new File(upgradeDir, "1300.jar").createNewFile();
        // With 1200 passed, 1200.jar is kept and 1300.jar is removed, so only jars numbered above
        // the argument are deleted.
        new DownloadManager(downloaded::countDown, upgradeDir).removeUpgrades(1200);
        assertTrue(new File(upgradeDir, "1200.jar").exists());
        assertFalse(new File(upgradeDir, "1300.jar").exists());
    }
}
