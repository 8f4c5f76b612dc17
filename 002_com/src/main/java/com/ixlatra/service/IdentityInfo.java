package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds this computer's GUID and auth date, persisted as properties in the identity file.
 * loadedGuid and loadedAuthDate mirror what was last read from or written to disk, so that save
 * can skip writes that change nothing.
 */
public class IdentityInfo {
    private static final Logger log = LoggerFactory.getLogger(IdentityInfo.class);

    public static final String FILENAME = ".identity";

    private Long guid;
    private Long authDate;
    private transient String origin = "unknown";
    private transient boolean generated = false;
    private transient Long loadedGuid = null;
    private transient Long loadedAuthDate = null;
    private transient boolean corruptionDetected = false;
    private final AgentFileUtilityService fileUtilityService;
    private final FilePermissionService filePermissionService;
    private final AgentPaths agentPaths;
    private final Supplier<Long> guidSupplier;

    @Deprecated
    private String offlinePasswordHash;
    @Deprecated
    private KeyPair transportKeyPair;

    @Inject
    public IdentityInfo(AgentFileUtilityService fileUtilityService, FilePermissionService filePermissionService,
                        AgentPaths agentPaths) {
        // Production GUIDs come from Computer.generateId; the package constructor lets a different
        // supplier be used.
        this(fileUtilityService, filePermissionService, agentPaths, Computer::generateId);
    }

    IdentityInfo(AgentFileUtilityService fileUtilityService, FilePermissionService filePermissionService,
                 AgentPaths agentPaths, Supplier<Long> guidSupplier) {
        this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
        this.filePermissionService = Objects.requireNonNull(filePermissionService);
        this.agentPaths = Objects.requireNonNull(agentPaths);
        this.guidSupplier = Objects.requireNonNull(guidSupplier);
    }

    public void load() {
        // GUID lookup order:
        // 1. exists? if not then
        // 2. identity file? if not then
        // 3. create

        if (this.guid != null) {
            // Once a GUID is set, later calls never re-read the file.
            return;
        }

        log.info("BEGIN GUID assignment");
        try {
            Path location = agentPaths.getIdentityFile();
            boolean found = readFromDisk(location);
            if (found) {
                log.debug("Loaded identity file from {}", location);
            } else {
                log.debug("Unable to load from {}", location);
            }
        } catch (Throwable e) {
            // Any failure while loading falls through to the finally block, which generates a GUID
            // instead of propagating.
            log.warn("  Unable to load computer identity. " + e.getMessage(), e);
        } finally {
            // Just make sure we always have a guid even if all other lookup methods fail
            if (this.guid == null) {
                // A new GUID differs from loadedGuid (null), so the save below always attempts a
                // write.
                setGuid(this.guidSupplier.get());
                log.info("  GUID created! guid=" + this.guid);
                this.origin = "NEW";
                this.generated = true;
                save();
            } else {
                log.info("  GUID loaded! guid=" + this.guid);
                this.generated = false;
            }
            log.info("END GUID assignment");
            Objects.requireNonNull(this.guid);
        }
    }

    /**
     * Throws NullPointerException if called before load or another setter has assigned a GUID.
     */
    public synchronized long getGuid() {
        Objects.requireNonNull(this.guid);
        return this.guid;
    }

    @Deprecated
    public KeyPair getTransportKeyPair() {
        return this.transportKeyPair;
    }

    public Long getAuthDate() {
        return this.authDate;
    }

    @Deprecated
    public String getOfflinePasswordHash() {
        return this.offlinePasswordHash;
    }

    /**
     * Attempts to forcibly change the identity of this computer
     */
    void changeIdentity(long guid, String reason) {
        // generated is cleared only when the GUID actually changes; re-applying the same GUID
        // keeps the flag.
        if (!Objects.equals(guid, this.guid)) {
            this.generated = false;
        }
        reset(guid, reason);
    }

    public void generateNewIdentity(String reason) {
        this.generated = true;
        reset(UniqueId.generateId(), reason);
    }

    public boolean isCorruptionDetected() {
        return corruptionDetected;
    }

    private synchronized void reset(long forceGuid, String reason) {
        // Credentials are cleared even when the GUID stays the same. Clearing authDate then makes
        // save write the file if an auth date was stored.
        this.transportKeyPair = null;
        this.authDate = null;
        this.offlinePasswordHash = null;
        if (Objects.equals(forceGuid, this.guid)) {
            // attempted change, but it didn't change!
            log.info("CHANGE COMPUTER IDENTITY! GUID reset but not changing. guid=" + this.guid + ", reason=" + reason);
        } else {
            setGuid(forceGuid);
            this.origin = "forced - " + reason;
            log.info("CHANGE COMPUTER IDENTITY! GUID reset to provided value. guid=" + this.guid + ", reason=" + reason);
        }
        save();
    }

    @VisibleForTesting
    void setGuid(Long newGuid) {
        // History entries are skipped for null, an unchanged value, or once corruption was
        // detected. corruptionDetected is never reset here, so after a damaged file no GUID change
        // is recorded in history.
        if (newGuid != null && !newGuid.equals(this.guid) && !this.corruptionDetected) {
            if (this.guid != null) { // a new guid, definitely
                HistoryLogger.info("History.guidChanged", String.valueOf(this.guid), String.valueOf(newGuid));
            } else {
                HistoryLogger.info("History.guidSet", String.valueOf(newGuid));
            }
        }
        this.guid = newGuid;
    }

    public synchronized void authorize(Long lAuthDate, Long newGuid) {
        // Null arguments leave the existing values untouched.
        if (newGuid != null) {
            setGuid(newGuid);
        }
        if (lAuthDate != null) {
            this.authDate = lAuthDate;
        }
        save();
    }

    public synchronized void save() {
        // Compares against the last values read or written, not against the file's current
        // content.
        if (Objects.equals(this.loadedGuid, this.guid) && Objects.equals(this.loadedAuthDate, this.authDate)) {
            // quick bail
            log.info("SKIP GUID SAVE, nothing changed!");
            return;
        }
        try {
            Path location = agentPaths.getIdentityFile();
            boolean written = writeToDisk(location);

            // Only Linux gets a second location; elsewhere a failed primary write ends in the
            // exception below.
            if (!written && SystemProperties.isOs(Os.Linux)) {
                // try other location on Linux based systems
                location = agentPaths.getIdentityFileLinuxFallback();
                written = writeToDisk(location);
            }

            if (!written) {
                throw new DebugRuntimeException("Unable to write identity file to " + location);
            }
        } catch (Throwable e) {
            // Failures are logged and swallowed, so callers cannot tell whether the identity was
            // persisted.
            log.warn("Unable to store computer identity. " + e.getMessage(), e);
        }
    }

    /**
     * Try to load GUID info from disk, know that it might end in failure, but we should have fallback strategies
     */
    private boolean readFromDisk(Path filename) {
        try {
            Properties props = fileUtilityService.loadPropertiesWithoutImpersonation(filename);
            readFromProperties(props);
            if (this.guid != null) {
                this.loadedGuid = this.guid;
                this.loadedAuthDate = this.authDate;
                this.origin = "file: " + filename;
                this.generated = false;
                log.info("  GUID from file! guid=" + this.guid + ", file=" + filename);
            } else {
                log.info("  NO GUID in file! file=" + filename);
            }
            // True only if the file yielded a GUID. A non-numeric GUID makes Long.valueOf throw,
            // which lands in the Throwable catch and returns false.
            return this.guid != null;
        } catch (FileNotFoundException | NoSuchFileException e) {
            log.info("  No GUID identity file, " + filename);
        } catch (Throwable e) {
            log.warn("  Unable to read from disk, " + filename + ", " + e.getMessage(), e);
        }
        return false;
    }

    private void readFromProperties(Properties props) {
        String v = props.getProperty(Keys.GUID);
        if (StringUtils.isBlank(v)) {
            // a missing GUID means the file is damaged
            this.corruptionDetected = true;
            log.warn("Missing GUID in .identity file. props=" + props);
            return;
        }
        // An already assigned GUID is never overwritten from the file.
        if (this.guid == null) {
            setGuid(Long.valueOf(v));
        }
        String tPub = props.getProperty(Keys.TRANSPORT_PUBLIC_KEY);
        String tPri = props.getProperty(Keys.TRANSPORT_PRIVATE_KEY);
        // A transport key pair is built only when both halves are present. A parse failure keeps
        // whatever pair was already held.
        if (StringUtils.isNotBlank(tPub) && StringUtils.isNotBlank(tPri)) {
            try {
                PublicKey tPubKey = RSAKeyUtility.getPublicKey(tPub);
                PrivateKey tPriKey = RSAKeyUtility.getPrivateKey(tPri);
                transportKeyPair = new KeyPair(tPubKey, tPriKey);
            } catch (GeneralSecurityException e) {
                DebugException d = new DebugException("Problem getting transport key pair " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
        String value = props.getProperty(Keys.AUTH_DATE);
        if (StringUtils.isNotBlank(value)) {
            try {
                this.authDate = Long.parseLong(value);
            } catch (NumberFormatException e) {
                log.warn("Unable to read authDate, unknown format. " + value, e);
            }
        }
        value = props.getProperty(Keys.OFFLINE_PASSWORD_HASH);
        if (StringUtils.isNotBlank(value)) {
            this.offlinePasswordHash = value;
        }
    }

    private boolean writeToDisk(Path filename) {
        Properties props = new Properties();
        if (this.guid == null) {
            DebugException e = new DebugException("Writing .identity without GUID.");
            log.warn(e.toString(), e);
        }
        // Only guid and authDate are written. The deprecated password hash and transport keys are
        // not, so any write drops them from the file.
        props.setProperty(Keys.GUID, String.valueOf(this.guid));
        if (this.authDate != null) {
            props.setProperty(Keys.AUTH_DATE, this.authDate.toString());
        }

        File file = fileUtilityService.newFile(filename.toString());
        if (!file.getParentFile().exists()) {
            boolean success = fileUtilityService.ensurePath(file);
            // Returning false instead of throwing lets save try the Linux fallback location.
            if (!success) {
                return false;
            }
        }

        try (FileOutputStream outputStream = fileUtilityService.newFileOutputStreamWithoutImpersonation(file)) {
            props.store(outputStream, "LorbeTec identity properties");
        } catch (IOException e) {
            log.warn(e.toString());
            return false;
        }
        filePermissionService.adjustPermissions(file.toPath());
        this.filePermissionService.logPermissions(file.toPath());
        // Updated only after a successful write, so a failed write is retried by the next save.
        this.loadedGuid = this.guid;
        this.loadedAuthDate = this.authDate;
        log.info("Wrote identity file to " + file.toPath());
        return true;
    }

    /**
     * @param all if false, it just clears the auth date, but preserves guid
     */
    public void clean(boolean all) {
        log.info("CLEANING GUID");
        System.out.println("CLEANING GUID");
        if (all) {
            // The file is deleted and a new GUID is set but not saved. It differs from loadedGuid,
            // so the next save writes it.
            cleanFile(agentPaths.getIdentityFile());
            //this is a clean to generate a new identity
            setGuid(guidSupplier.get());
        }
        this.authDate = null;

        // For a partial clean, clearing authDate is what makes save write, unless it was already
        // null.
        if (!all) {
            // if we cleaned all, we have a new guid
            save();
        }
        log.info("GUID reset to generated value. guid=" + this.guid);
    }

    @Deprecated
    public void removeTransportKeys() {
        this.transportKeyPair = null;
    }

    private void cleanFile(Path filename) {
        try {
            File file = fileUtilityService.newFile(filename.toString());
            if (file.exists()) {
                boolean deleted = fileUtilityService.deleteAll(file);
                if (deleted) {
                    log.info("DELETED file=" + filename);
                    System.out.println("DELETED file=" + filename);
                } else {
                    log.warn("FAILED to delete file=" + filename);
                    System.out.println("FAILED to delete file=" + filename);
                }
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    public boolean isGenerated() {
        return this.generated;
    }

    String getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        // Unlike getGuid, this does not throw when no GUID is set.
        if (this.guid == null) {
            return "null";
        }
        return Long.toString(this.guid);
    }

    /**
     * Write debug strings to the given <code>log</code> object.
     */
    public void log(Logger log) {
        if (this.guid == null) {
            log.info("IdentityInfo.guid=null");
            return;
        }
        try {
            log.info("IdentityInfo.guid=" + getGuid());
            log.info("IdentityInfo.authDate=" + getAuthDate());
            log.info("IdentityInfo.generated=" + this.generated);
            log.info("IdentityInfo.origin=" + getOrigin());
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }

    /**
     * These names are the keys stored in the identity file. Renaming one makes existing files
     * unreadable for that value, and a missing guid key marks the file as corrupt.
     */
    private interface Keys {
        String GUID = "guid";
        String AUTH_DATE = "authDate";
        @Deprecated
        String OFFLINE_PASSWORD_HASH = "offlinePasswordHash";
        @Deprecated
        String TRANSPORT_PUBLIC_KEY = "transportPublicKey";
        @Deprecated
        String TRANSPORT_PRIVATE_KEY = "transportPrivateKey";
    }
}
