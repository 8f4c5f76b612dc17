/*
 * Starts the backup service as a child JVM in a fresh temporary folder, with a conf/service.xml
 * that points its location, UI port and authority address at loopback free ports; nothing in this
 * class listens on the authority port. startService waits until the UI port accepts. console runs
 * ConsoleApp as a second child JVM against that port, and results are checked by polling
 * log/service.log.0 and log/history.log. tearDown kills whatever is still running and deletes the
 * folder.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts LorbeTecService in its own JVM in a temporary folder (the shipped conf/ and lang/ copied
 * there, loopback on free ports), sends it commands with ConsoleApp, reads their results in the
 * service's log and stops it.
 */
public class LorbeTecServiceTest {

    /**
     * How long startService waits for the UI port to accept.
     */
    private static final long START_TIMEOUT_MS = 60000;

    private Path dir;
    private int uiPort;
    private Process service;

    @Before
    public void setUp() throws IOException {
        // not a "junit" folder: AppConfig.save() writes nothing under such a path
        dir = Files.createTempDirectory("lorbetec-svc");
        Files.createDirectories(dir.resolve("conf"));
        Files.createDirectories(dir.resolve("lang"));
        copy("conf/default.service.xml");
        copy("conf/service.log.properties");
        copy("lang/txt.properties");
        // The only port the tests contact; the other two are used only inside the config text.
        uiPort = freePort();
        String custom = "<service version=\"1\">"
                + "<location>127.0.0.1:" + freePort() + "</location>"
                + "<serviceUIConfig><servicePort>" + uiPort + "</servicePort></serviceUIConfig>"
                + "<servicePeerConfig><authority><address>127.0.0.1:" + freePort() + "</address></authority></servicePeerConfig>"
                + "</service>";
        Files.write(dir.resolve("conf/service.xml"), custom.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null && service.isAlive()) {
            // Only forcible here: each test either waits for the exit itself or leaves the process
            // to be killed.
            service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void runsConsoleCommandsAndStopsOnStopCommand() throws Exception {
        startService();

        // Two commands in one ConsoleApp run; the second is an unknown name, which the service
        // still logs as a RUN COMMAND line.
        console("dump memory", "no.such.command");
        awaitLog("== MEMORY ServiceCommand; maxMemory=");
        awaitLog("RUN COMMAND: no.such.command");

        console("stop");
        // After "stop" the process must end within 30 s with exit code 0 and no longer accept on
        // the UI port.
        assertTrue("service did not stop", service.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());
        assertFalse(isListening());

        assertTrue(read("log/service.log.0").contains("STARTED LorbeTecService"));
        String history = read("log/history.log");
        assertTrue(history, history.contains("LorbeTec backup service started"));
        assertTrue(history, history.contains("LorbeTec backup service stopped"));
    }

    @Test
    public void stopsCleanlyOnSignal() throws Exception {
        startService();
        service.destroy(); // SIGTERM
        assertTrue("service did not stop", service.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());
        assertFalse(isListening());
        // conf/service.model must have been written to the working folder by the time the process
        // exits.
        assertTrue(Files.exists(dir.resolve("conf/service.model")));
    }

    private void startService() throws Exception {
        service = java(LorbeTecService.class.getName()).redirectOutput(dir.resolve("service.out").toFile()).start();
        long end = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!isListening()) {
            // Both failures include the service's captured output to explain the cause.
            assertTrue("service exited: " + read("service.out"), service.isAlive());
            assertTrue("service not listening: " + read("service.out"), System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
    }

    /**
     * Sends the commands with ConsoleApp, which exits once they are sent.
     */
    private void console(String... commands) throws Exception {
        // ConsoleApp's first argument is the UI address as host:port, followed by the commands.
        List<String> args = new ArrayList<String>(Arrays.asList("127.0.0.1:" + uiPort));
        args.addAll(Arrays.asList(commands));
        Process p = java("com.ixlatra.service.ui.client.ConsoleApp", args.toArray(new String[0]))
                .redirectOutput(dir.resolve("console.out").toFile()).start();
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        // Killing after the wait leaves no ConsoleApp running even when it timed out; the
        // assertion then reports whether it ended by itself.
        p.destroyForcibly();
        assertTrue("ConsoleApp did not end: " + read("console.out"), ended);
    }

    private void awaitLog(String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 250 ms, for up to 30 s.
        while (!read("log/service.log.0").contains(text)) {
            assertTrue("not in the service log: " + text, System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
    }

    /**
     * Builds a command for the same java binary, with dir/lang ahead of the test class path, the
     * native library path extended by target/native, and headless AWT. It runs in dir with stderr
     * merged into stdout, and callers add the output redirect.
     */
    private ProcessBuilder java(String main, String... args) {
        String libPath = System.getProperty("java.library.path") + File.pathSeparator
                + new File("target/native").getAbsolutePath();
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", dir.resolve("lang") + File.pathSeparator + System.getProperty("java.class.path"),
                "-Djava.library.path=" + libPath, "-Djava.awt.headless=true", main));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
    }

    private boolean isListening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", uiPort), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void copy(String name) throws IOException {
        Files.copy(new File(name).toPath(), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    private String read(String name) throws IOException {
        Path p = dir.resolve(name);
        // Returns "" for a file that does not exist yet.
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
