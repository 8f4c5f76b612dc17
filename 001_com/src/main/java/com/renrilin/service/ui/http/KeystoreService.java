/*
 * Loads a JKS key store and its password from the given folder, creating both through a keytool
 * child process when either file is missing. Both getters are synchronized and call load, which
 * returns at once after a successful load, so the files are read and parsed only once per
 * instance. The create step writes the password file only after keytool has exited cleanly, and
 * load then reads the two files just as it would on any later start. Any I/O or key store failure
 * reaches the caller as an IllegalStateException, and the cache stays empty so the next call tries
 * again.
 */
package com.renrilin.service.ui.http;

import com.ixlatra.service.CpsFolders;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import com.google.inject.Singleton;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * The key store of the local UI's HTTPS server: a self-signed key pair for "localhost", made
 * with the JDK's keytool on first use and kept in the service's folder with its password beside it.
 */
@Singleton
public class KeystoreService {

    private static final Logger log = LoggerFactory.getLogger(KeystoreService.class, "UI:: ");

    /**
     * The names are resolved against the folder; the alias is the one keytool gives the generated
     * entry.
     */
    static final String KEYSTORE_FILE = "ui.keystore";
    static final String PASSWORD_FILE = "ui.keystore.pw";
    static final String ALIAS = "ui";

    /**
     * The folder comes from the constructor; the injected constructor uses the service's absolute
     * configuration folder.
     */
    private final Path folder;
    private KeyStore keystore;
    private String keystorePassword;

    @Inject
    public KeystoreService() {
        this(CpsFolders.getConfigPath());
    }

    public KeystoreService(Path folder) {
        this.folder = folder;
    }

    public synchronized KeyStore getKeystore() {
        load();
        return keystore;
    }

    public synchronized String getKeystorePassword() {
        load();
        return keystorePassword;
    }

    private void load() {
        // The key store is only assigned at the end of a successful load, so null here means
        // nothing has loaded yet or the last attempt threw.
        if (keystore != null) {
            return;
        }
        Path file = folder.resolve(KEYSTORE_FILE);
        Path passwordFile = folder.resolve(PASSWORD_FILE);
        try {
            // The key store is recreated if either file is missing, because one without the other
            // cannot be opened.
            if (!Files.exists(file) || !Files.exists(passwordFile)) {
                create(file, passwordFile);
            }
            // Trimming drops surrounding whitespace such as a trailing newline; the generated
            // password is Base64url and never contains whitespace itself.
            String password = Files.readString(passwordFile, StandardCharsets.UTF_8).trim();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, password.toCharArray());
            }
            // Both fields are set together only after ks.load succeeded, so the getters never
            // return a key store without its password.
            keystore = ks;
            keystorePassword = password;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to load the UI key store " + file, e);
        }
    }

    private void create(Path file, Path passwordFile) throws IOException {
        Files.createDirectories(folder);
        // A leftover key store is removed so that keytool builds a new one under the new password,
        // not one the old password still protects.
        Files.deleteIfExists(file);
        // 18 random bytes encode to exactly 24 Base64 characters (18 × 4 / 3), so no padding is
        // dropped and the password has a fixed length.
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        String password = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // keytool is taken from the bin folder of the JDK running this code.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "3650", "-storetype", "JKS", "-keystore", file.toString(),
                "-storepass:env", "UI_KS_PW", "-keypass:env", "UI_KS_PW");
        // The password reaches keytool through this variable, named by the :env options, rather
        // than on the command line.
        pb.environment().put("UI_KS_PW", password);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // With stderr merged into stdout, reading all output before waiting drains the single
        // pipe, so keytool cannot block on a full buffer.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // When waitFor times out, the || short-circuits and exitValue, which throws for a live
            // process, is not called.
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool failed: " + out.trim());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is reported as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted making the UI key store", e);
        }
        // If the process stops between keytool and this write, the key store exists without a
        // password file, and the next load recreates both.
        Files.writeString(passwordFile, password, StandardCharsets.UTF_8);
        try {
            // Owner read and write only; where the file system has no POSIX permissions the file
            // keeps its default permissions and only a debug line is logged.
            Files.setPosixFilePermissions(passwordFile, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException e) {
            log.debug("No POSIX permissions for {}", passwordFile);
        }
        log.info("Made the UI key store {}", file);
    }
}
