/*
 * Verifies an installation in three steps and returns the first failure with its stage: execute
 * reads the signatures jar with verification on, requires every content entry to be signed and
 * collects the digest list and the first signer; validateCertificate checks that signer's chain
 * with PKIX; validateFiles hashes each listed file and compares. The digests only count once the
 * signature and certificate hold, which is why the steps run in this order.
 */
package com.renrilin.manifest;

import com.renrilin.manifest.ValidationResult.Failure.Stage;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that the installed files are the ones that were shipped. The signatures file (a signed
 * jar in the search path) holds {@value #DIGESTS_ENTRY}: each installed file, relative to the
 * installation folder (the search path's parent), with the SHA-256 of its content. The jar's
 * signature must hold for every entry, its signer's certificate chain must be trusted by the
 * JDK's trust store (and, when asked, not revoked), and every listed file must have its digest.
 */
public class InstallationValidator {

    public static final String DIGESTS_ENTRY = "digests.properties";

    @PropertyContainer
    public static class Config {
        @Property(name = "tamperDetection.enforcementEnabled", defaultValue = "true", requiresRestart = true)
        @PropertyDescription("Check the installed files against the signed signatures file at startup")
        public static final BooleanProperty ENFORCEMENT_ENABLED = BooleanProperty.create();
    }

    private final Path searchPath;
    private final String signaturesFile;
    private final boolean validateCertRevocation;
    /**
     * When null, the JDK's cacerts file is loaded again on every certificate check.
     */
    private final KeyStore trustStore;

    /**
     * @param trustStore the trusted certificates; null for the JDK's trust store
     */
    public InstallationValidator(Path searchPath, String signaturesFile, boolean validateCertRevocation,
                                 KeyStore trustStore) {
        this.searchPath = searchPath;
        this.signaturesFile = signaturesFile;
        this.validateCertRevocation = validateCertRevocation;
        this.trustStore = trustStore;
    }

    public ValidationResult<Void> execute() {
        Path jar = searchPath.resolve(signaturesFile);
        if (!Files.isRegularFile(jar)) {
            return ValidationResult.failure(Stage.SIGNATURE, "Missing " + jar);
        }
        // Sorted by path, so files are checked in a fixed order and the first mismatch reported
        // does not vary between runs.
        Map<String, String> digests = new TreeMap<>();
        CodeSigner signer = null;
        // Opened with verification on: reading an entry whose content no longer matches its
        // signature throws SecurityException.
        try (JarFile jarFile = new JarFile(jar.toFile(), true)) {
            Set<String> unsigned = new HashSet<>();
            for (JarEntry entry : java.util.Collections.list(jarFile.entries())) {
                // META-INF holds the signature files themselves, so it is left out of the
                // signed-entry check.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Properties props = new Properties();
                // the entry must be read fully before its signers are known
                try (InputStream in = jarFile.getInputStream(entry)) {
                    if (entry.getName().equals(DIGESTS_ENTRY)) {
                        props.load(in);
                    } else {
                        // Other entries are drained only so that their signatures get checked too.
                        in.transferTo(java.io.OutputStream.nullOutputStream());
                    }
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length == 0) {
                    unsigned.add(entry.getName());
                } else if (signer == null) {
                    // Only the first signer found is kept; its chain is the one validated.
                    signer = signers[0];
                }
                for (String name : props.stringPropertyNames()) {
                    // Values are trimmed so stray spaces do not break the hex comparison; a name
                    // listed twice in the properties keeps its last value.
                    digests.put(name, props.getProperty(name).trim());
                }
            }
            // A jar with no content entries leaves signer null and fails here with an empty list.
            if (!unsigned.isEmpty() || signer == null) {
                return ValidationResult.failure(Stage.SIGNATURE, "Unsigned entries in " + jar + ": " + unsigned);
            }
        } catch (SecurityException e) {
            return ValidationResult.failure(Stage.SIGNATURE, "Signature does not hold for " + jar, e);
        } catch (IOException e) {
            return ValidationResult.failure(Stage.SIGNATURE, "Unable to read " + jar, e);
        }
        // Reached when the jar lacks the digests entry or the entry lists nothing.
        if (digests.isEmpty()) {
            return ValidationResult.failure(Stage.SIGNATURE, "No " + DIGESTS_ENTRY + " in " + jar);
        }

        // signer is non-null here, since the unsigned check returned otherwise.
        ValidationResult<Void> cert = validateCertificate(signer.getSignerCertPath());
        if (cert.isFailure()) {
            return cert;
        }
        return validateFiles(digests);
    }

    private ValidationResult<Void> validateCertificate(CertPath path) {
        try {
            KeyStore store = trustStore;
            if (store == null) {
                store = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null password skips the store's integrity check.
                Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
                try (InputStream in = Files.newInputStream(cacerts)) {
                    store.load(in, null);
                }
            }
            PKIXParameters params = new PKIXParameters(store);
            params.setRevocationEnabled(validateCertRevocation);
            // A chain that is untrusted, expired or, with revocation on, revoked throws a
            // GeneralSecurityException, reported as a CERTIFICATE failure.
            CertPathValidator.getInstance("PKIX").validate(path, params);
            return ValidationResult.success();
        } catch (GeneralSecurityException | IOException e) {
            return ValidationResult.failure(Stage.CERTIFICATE, "Signer not trusted", e);
        }
    }

    private ValidationResult<Void> validateFiles(Map<String, String> digests) {
        // Listed names are relative to the search path's parent: with a search path
        // /opt/app/signatures, "lib/app.jar" is /opt/app/lib/app.jar.
        Path installDir = searchPath.toAbsolutePath().normalize().getParent();
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, String> e : digests.entrySet()) {
                Path file = installDir.resolve(e.getKey()).normalize();
                // After normalizing, a name such as "../x" lands outside the folder and is
                // reported as missing instead of being read.
                if (!file.startsWith(installDir) || !Files.isRegularFile(file)) {
                    return ValidationResult.failure(Stage.FILES, "Missing " + e.getKey());
                }
                // One digest object serves every file, so it is reset before each.
                sha.reset();
                try (InputStream in = Files.newInputStream(file)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        sha.update(buf, 0, n);
                    }
                }
                // HexFormat writes lowercase, so the comparison ignores case to accept listed
                // digests in either case.
                if (!HexFormat.of().formatHex(sha.digest()).equalsIgnoreCase(e.getValue())) {
                    return ValidationResult.failure(Stage.FILES, e.getKey() + " differs from its signed digest");
                }
            }
            return ValidationResult.success();
        } catch (GeneralSecurityException | IOException e) {
            // A read error on any file fails the FILES stage as a whole.
            return ValidationResult.failure(Stage.FILES, "Unable to check the installed files", e);
        }
    }
}
