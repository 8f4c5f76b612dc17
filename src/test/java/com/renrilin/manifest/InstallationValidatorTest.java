/*
 * Tests InstallationValidator, which reads a digests entry from a signatures jar in a lib folder,
 * checks the jar's signer against a trust store and compares the listed SHA-256 digests with the
 * installed files. setUp lays out install/lib and install/app/service.jar, makes an RSA key pair
 * with the JDK's keytool in a PKCS12 store, and copies its certificate into a separate in-memory
 * trust store. Each test then writes the signatures jar, signed or not, and checks the Stage a
 * failure reports: FILES, SIGNATURE or CERTIFICATE.
 */
package com.renrilin.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.manifest.ValidationResult.Failure.Stage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tamper detection: the installed files are checked against the digests of a signed jar whose
 * signer must be trusted.
 */
public class InstallationValidatorTest {

    /**
     * Password for both the store and the key; it must match the -storepass and -keypass given to
     * keytool.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Search folder given to the validator; writeSignatures puts the jar here.
     */
    private Path lib;
    private Path installed;
    /**
     * keys holds the private key used for signing; trusted holds only the certificate and serves
     * as the validator's trust store.
     */
    private KeyStore keys;
    private KeyStore trusted;

    @Before
    public void setUp() throws Exception {
        Path root = tmp.newFolder("install").toPath();
        lib = Files.createDirectories(root.resolve("lib"));
        installed = Files.createDirectories(root.resolve("app")).resolve("service.jar");
        Files.writeString(installed, "the shipped code");

        File store = new File(tmp.getRoot(), "signer.p12");
        // Uses keytool from the running JDK's home so no PATH lookup is needed; a validity of 2
        // days covers the test run.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test Signer",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret",
                "-keypass", "secret").redirectErrorStream(true).start();
        // Drains the output so keytool cannot block on a full pipe before waitFor.
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        // Setup fails if keytool runs longer than 60 seconds or exits with a code other than zero.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, PASSWORD);
        }
        trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store.
        trusted.load(null, null);
        trusted.setCertificateEntry("signer", keys.getCertificate("signer"));
    }

    private void writeSignatures(boolean sign) throws Exception {
        // Hex SHA-256 of the installed file as it is now; changing the file later makes this
        // digest stale.
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(installed)));
        File unsigned = new File(tmp.getRoot(), "unsigned.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(unsigned.toPath()))) {
            out.putNextEntry(new ZipEntry(InstallationValidator.DIGESTS_ENTRY));
            // One line per file: a path relative to the folder holding lib and app, "=", then the
            // digest.
            out.write(("app/service.jar=" + digest + "\n").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Path jar = lib.resolve("signatures.jar");
        if (!sign) {
            // The unsigned jar is copied as it is, which the validator rejects at SIGNATURE.
            Files.copy(unsigned.toPath(), jar);
            return;
        }
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keys.getEntry("signer",
                new KeyStore.PasswordProtection(PASSWORD));
        try (ZipFile in = new ZipFile(unsigned); OutputStream out = Files.newOutputStream(jar)) {
            // JarSigner signs the unsigned jar with the key entry and writes the signed copy into
            // lib.
            new JarSigner.Builder(entry).build().sign(in, out);
        }
    }

    private ValidationResult<Void> validate(KeyStore trust) {
        // The third argument is false in every test; trust is the store whose certificates the
        // signer must match.
        return new InstallationValidator(lib, "signatures.jar", false, trust).execute();
    }

    @Test
    public void untouchedInstallationPassesAndAChangedFileFails() throws Exception {
        writeSignatures(true);
        assertTrue(validate(trusted).toString(), validate(trusted).isSuccess());

        // Changing the file after signing makes its digest differ from the listed one.
        Files.writeString(installed, "patched code");
        ValidationResult<Void> result = validate(trusted);
        assertEquals(Stage.FILES, result.asFailure().getStage());
    }

    @Test
    public void aSearchPathWithDotStepsFindsTheInstalledFiles() throws Exception {
        writeSignatures(true);
        // install/app/../lib names the same folder as lib, and the validator must still find the
        // files from it.
        Path dotted = lib.getParent().resolve("app").resolve("..").resolve("lib");
        ValidationResult<Void> result = new InstallationValidator(dotted, "signatures.jar", false, trusted).execute();
        assertTrue(result.toString(), result.isSuccess());
    }

    @Test
    public void unsignedOrUntrustedSignaturesFail() throws Exception {
        writeSignatures(false);
        assertEquals(Stage.SIGNATURE, validate(trusted).asFailure().getStage());

        // A signed jar replaces the unsigned one; with a null trust store the signer's certificate
        // is not accepted.
        Files.delete(lib.resolve("signatures.jar"));
        writeSignatures(true);
        assertEquals(Stage.CERTIFICATE, validate(null).asFailure().getStage());
    }
}
