/*
 * Owns the single ServiceModel for the process: it loads it lazily from a storage property, writes
 * it back by Java serialization and discards it on reset or deauthorize. getModel requires storage
 * to be available. It deserializes the stored bytes, or takes a fresh model from the supplier,
 * then initializes it, checks its guid against the identity info and seeds authority fallbacks on
 * a first run. ServiceModel.save calls back into persist and updateAppLog. A static writeLock
 * serializes loading, persisting, reset and shutdown.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.service.AppLogWriter;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.C42WhitelistObjectInputStream;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.service.model.KeyStorage;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

@Singleton
public class ServiceModelService extends AbstractIdleService implements IServiceModel {
    private static final Logger log = LoggerFactory.getLogger(UniversalStorageService.class, "SM:: ");
    /**
     * The storage property that holds the serialized model; reset removes it.
     */
    private static final String KEY = "SERVICE_MODEL";

    private final UniversalStorageService storageService;
    private final KeyStorage keyStorage;
    private final AppLogWriter appLogWriter;
    private final ServiceModelSupplier serviceModelSupplier;
    private final IServiceLifecycle serviceLifecycle;
    private final IServiceConfig configProvider;
    private final IdentityInfo identityInfo;

    /**
     * Static and reentrant. persist takes it again while getModel already holds it, through the
     * save in addAuthorityFallbacks. It is also taken inside ServiceModel's readWriteLock during
     * save.
     */
    private static final Object writeLock = new Object();
    /**
     * Null until the first getModel call, and null again after reset.
     */
    private ServiceModel model;

    @Inject
    ServiceModelService(UniversalStorageService storageService, KeyStorage keyStorage,
                             AppLogWriter appLogWriter, ServiceModelSupplier serviceModelSupplier,
                             IServiceLifecycle serviceLifecycle, IServiceConfig configProvider,
                             IdentityInfo identityInfo) {
        this.storageService = Objects.requireNonNull(storageService);
        this.keyStorage = Objects.requireNonNull(keyStorage);
        this.appLogWriter = Objects.requireNonNull(appLogWriter);
        this.serviceModelSupplier = Objects.requireNonNull(serviceModelSupplier);
        this.serviceLifecycle = Objects.requireNonNull(serviceLifecycle);
        this.configProvider = Objects.requireNonNull(configProvider);
        this.identityInfo = Objects.requireNonNull(identityInfo);
    }

    @Override
    protected void startUp() throws Exception {
        // Registers with the storage service as a dependent service when this service starts.
        storageService.addDependentService(this);
    }

    @Override
    protected void shutDown() throws Exception {
        // ensure ServiceModel is persisted so it does not lose data
        synchronized (writeLock) {
            if (model != null) {
                // The copy queue is closed first, then the whole model is saved, so the last state
                // reaches storage before shutdown finishes.
                model.close();
                model.save();
            }
        }
    }

    @Override
    public void reset() {
        synchronized (writeLock) {
            storageService.removeProperty(KEY);
            // The next getModel finds no stored bytes and builds a fresh first-run model from the
            // supplier.
            model = null;
        }
    }

    @Override
    public void deauthorize() {
        // Reset all of the model state across deauth, it should be treated as a new install,
        // except some replace device state and the authority fallbacks are preserved
        ReplaceDeviceModel replaceDeviceModel = getModel().getReplaceDeviceModel();
        AuthorityFallbacks fallbacks = getModel().getFallbacks();

        reset();

        // getModel here builds a new model marked as a first run. These setters are not followed
        // by a save in this method, so they reach storage only on a later save.
        getModel().getAppState().setFirstRun(false);
        replaceDeviceModel.setReplacingDevice(false);
        getModel().setReplaceDeviceModel(replaceDeviceModel);
        getModel().setFallbacks(fallbacks);
    }

    @Override
    public ServiceModel getModel() {
        // Throws IllegalStateException before taking the lock if storage is not available.
        Preconditions.checkState(storageService.isAvailable());
        synchronized(writeLock) {
            if (model == null) {
                Stopwatch sw = Stopwatch.createStarted();
                log.debug("Loading ServiceModel...");

                Optional<byte[]> bytes = storageService.getPropertyBytes(KEY);
                // Empty when no bytes are stored. Unreadable or empty bytes make fromBytes throw,
                // which leaves model null.
                Optional<ServiceModel> serviceModel = bytes.map(this::fromBytes);

                // Load IdentityInfo here, after storage service is available
                identityInfo.load();

                // If ServiceModel does not exist, we must be initializing for the first time
                model = serviceModel.orElseGet(serviceModelSupplier);
                // Initialize the model with this IServiceModel reference which is now fully loaded
                model.init(this, keyStorage, configProvider, identityInfo);

                // Runs after init because it reads the social model that init prepares.
                verifyGuidMatchesIdentityAndDeauthorizeOnMismatch();

                addAuthorityFallbacks();

                log.info("Loaded ServiceModel from UDB in {}", sw);
            }
        }

        return Objects.requireNonNull(model);
    }

    /**
     * On a first run this adds the configured authority's full and secondary addresses and saves
     * at once. Otherwise, or when no authority is configured, nothing changes.
     */
    private void addAuthorityFallbacks() {
        // Only add initial authority
        if (getAppState().isFirstRun()) {
            log.debug("First run, populating authority fallbacks with default authority");
            AuthorityLocation authority = configProvider.getConfig().servicePeer.authority.getValue();
            if (authority != null) {
                log.debug("Adding authority to fallbacks list; authority={}", authority);
                getFallbacks().addFallback(authority.getFullAddress(), authority.getSecondaryAddress());
                save();
            } else {
                log.debug("SKIP adding authority to fallbacks on first run, Authority was null.");
            }
        } else {
            log.debug("SKIP adding authority to fallbacks, not first run.");
        }
    }

    /**
     * A mismatch with corruption reported rewrites the identity file using the model's guid. A
     * mismatch without corruption deauthorizes. For example, identity guid 5, model guid 9, no
     * corruption and an unauthorized model give a deauthorize with a null error. INVALID_MODEL is
     * used only when the model was authorized.
     */
    private void verifyGuidMatchesIdentityAndDeauthorizeOnMismatch() {
        long infoGuid = identityInfo.getGuid();
        long myGuid = getSocialNetworkModel().getMyComputer().getGuid();
        if (myGuid == infoGuid) {
            log.info("Model valid for GUID " + identityInfo);
        } else {
            if (identityInfo.isCorruptionDetected()) {
                log.info("IdentityInfo corruption detected, rewrite identity file with guid={}", infoGuid);
                // rewrite identity file with the existing info and correct guid
                identityInfo.authorize(identityInfo.getAuthDate(), myGuid);
            } else {
                Enum<?> reauthorizeError = null;
                if (model.isAuthorized()) {
                    DebugException e = new DebugException("INVALID MODEL! " + "My computer not found for guid={}", infoGuid);
                    log.warn(e.toString(), e);
                    reauthorizeError = CPErrors.Reauthorize.INVALID_MODEL;
                }

                serviceLifecycle.deauthorize(reauthorizeError, "Invalid model! My computer not found for guid=" + infoGuid);
            }
        }
    }

    private ServiceModel fromBytes(byte[] bytes) {
        // Rejects null or empty input up front. Read failures are logged and rethrown unchecked,
        // so they propagate out of getModel.
        Preconditions.checkArgument(bytes != null && bytes.length > 0, "Invalid bytes for ServiceModel");
        try (ObjectInputStream inputStream = new C42WhitelistObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ServiceModel) inputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.warn("Unable to read ServiceModel from UDB", e);
            throw new DebugRuntimeException("Unable to read ServiceModel from UDB", e);
        }
    }

    /**
     * For use by {@link ServiceModel#save()} and any tests.
     * If they use any other method, the ServiceModel may not actually persist!
     */
    void persist() {
        // Started before the lock, so the logged time includes any wait for writeLock.
        Stopwatch sw = Stopwatch.createStarted();
        synchronized(writeLock) {
            // Nothing is written before the first load or after a reset.
            if (model != null) {
                int byteCount;
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                     ObjectOutputStream os = new ObjectOutputStream(bos)) {
                    os.writeObject(model);
                    byte[] bytes = bos.toByteArray();
                    byteCount = bytes.length;
                    storageService.setPropertyBytes(KEY, bytes);
                } catch (IOException e) {
                    log.warn("Unable to persist ServiceModel to UDB", e);
                    throw new DebugRuntimeException("Unable to persist ServiceModel to UDB", e);
                }

                log.info("Saved ServiceModel of {} bytes to UDB in {}.", byteCount, sw);
            } else {
                log.debug("SKIP Saving ServiceModel, not yet loaded so no changes to persist.");
            }
        }
    }

    void updateAppLog() {
        // Skips the app log write once the service lifecycle reports it has stopped.
        if (!serviceLifecycle.isStopped()) {
            appLogWriter.write();
        }
    }

    /**
     * getModel uses this only when no stored bytes exist; the model it returns is marked as a
     * first run.
     */
    public static class ServiceModelSupplier implements Supplier<ServiceModel> {
        @Override
        public ServiceModel get() {
            return ServiceModel.create();
        }
    }
}
