/*
 * Base for Guava idle services that keep string properties in one file. startUp reloads the file
 * into memory, and getters read the in-memory copy. Every setter, and every removal of an existing
 * key, rewrites the whole file under the same lock. shutDown stops registered dependents in
 * registration order before this service reports stopped. The typed accessors only convert to and
 * from text, with Base64 for bytes, so every path goes through getPropertyString or
 * setPropertyString.
 */
package com.renrilin.service.storage;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.io.FilePermissionService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Named values kept in a properties file; every change is written through (to a temporary file
 * that then replaces the file), and the file is kept from other users (it holds keys). Services that
 * read it register as dependents and are stopped before it.
 */
public abstract class PropertyStorageService extends AbstractIdleService {
    private static final Logger log = LoggerFactory.getLogger(PropertyStorageService.class, "STORAGE:: ");
    private static final long DEPENDENT_STOP_SECONDS = 10;

    private final Path file;
    private final FilePermissionService filePermissions;
    /**
     * Also the lock for every read and write. Holding it across setProperty and write keeps the
     * file in step with memory.
     */
    private final Properties props = new Properties();
    /**
     * Copy-on-write, so a registration during shutDown does not disturb the loop over dependents.
     */
    private final List<Service> dependents = new CopyOnWriteArrayList<>();

    protected PropertyStorageService(Path file, FilePermissionService filePermissions) {
        this.file = file;
        this.filePermissions = filePermissions;
    }

    @Override
    protected void startUp() throws IOException {
        synchronized (props) {
            // Clearing first makes a restart reload from scratch. A missing file leaves the store
            // empty instead of failing.
            props.clear();
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                }
            }
        }
        log.info("STARTED {} with {} values from {}", getClass().getSimpleName(), props.size(), file);
    }

    @Override
    protected void shutDown() {
        for (Service dependent : dependents) {
            try {
                // Each dependent gets up to 10 seconds. A timeout or failure is logged, and the
                // remaining dependents are still stopped.
                dependent.stopAsync().awaitTerminated(DEPENDENT_STOP_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.warn("Unable to stop dependent service {}", dependent, e);
            }
        }
        log.info("STOPPED {}", getClass().getSimpleName());
    }

    /**
     * The service is stopped before this one stops.
     */
    public void addDependentService(Service service) {
        dependents.add(service);
    }

    public boolean isAvailable() {
        // Guava reports running only in the RUNNING state, so the store counts as unavailable
        // while it is starting or stopping.
        return isRunning();
    }

    public Optional<String> getPropertyString(String key) {
        synchronized (props) {
            return Optional.ofNullable(props.getProperty(key));
        }
    }

    public Optional<Boolean> getPropertyBoolean(String key) {
        // Any text other than "true" in any case reads as false, e.g. "yes" gives false.
        return getPropertyString(key).map(Boolean::valueOf);
    }

    public Optional<Long> getPropertyLong(String key) {
        // Text that is not a long throws NumberFormatException here rather than giving an empty
        // Optional.
        return getPropertyString(key).map(Long::valueOf);
    }

    public Optional<byte[]> getPropertyBytes(String key) {
        return getPropertyString(key).map(v -> Base64.getDecoder().decode(v));
    }

    public void setPropertyString(String key, String value) {
        synchronized (props) {
            props.setProperty(key, value);
            write();
        }
    }

    public void setPropertyBoolean(String key, boolean value) {
        setPropertyString(key, Boolean.toString(value));
    }

    public void setPropertyLong(String key, long value) {
        setPropertyString(key, Long.toString(value));
    }

    public void setPropertyEnum(String key, Enum<?> value) {
        setPropertyString(key, value.name());
    }

    public void setPropertyBytes(String key, byte[] value) {
        setPropertyString(key, Base64.getEncoder().encodeToString(value));
    }

    public void removeProperty(String key) {
        synchronized (props) {
            // The file is rewritten only when the key existed.
            if (props.remove(key) != null) {
                write();
            }
        }
    }

    private void write() {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Writing beside the target keeps the move inside one directory. A failure while
            // writing leaves the old file untouched.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, getClass().getSimpleName());
            }
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Permissions are set after each replace, because the move puts a new file in place.
            filePermissions.adjustPermissions(file);
        } catch (IOException e) {
            log.warn("Unable to write {}", file, e);
            // Rethrown unchecked, so the setter fails even though memory already holds the new
            // value.
            throw new UncheckedIOException("Unable to write " + file, e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + file + "]";
    }
}
