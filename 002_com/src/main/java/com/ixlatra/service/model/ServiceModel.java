/*
 * Holds the client's long-lived state and is serialized whole, so it carries app state, social and
 * provider models, alerts, settings, plan network, restore queue, license, token map, migration
 * values and authority fallbacks between launches. Instances come from create() for a first run,
 * or from deserialization in ServiceModelService, and init must run on either before save will
 * write anything. init fills any null fields, initializes the sub-models, loads the copy queue and
 * builds the peer network facade. save calls notifyObservers, cleans alerts, saves the copy queue
 * and then asks ServiceModelService to persist this object. The upgrade flags, provider map, token
 * map and save all share one static lock.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.service.ui.http.LRUTokenMap;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.auth.ILicense;
import com.renrilin.io.CopyJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.JobQueue;
import com.renrilin.service.plan.PeerNetworkFacade;
import com.renrilin.service.plan.PlanNetworkModel;
import com.renrilin.service.settings.SettingsStorageModel;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.model.KeyStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Transient fields are not part of the serialized form, so they are null or false after loading
 * and are rebuilt by init; every other field is written out and read back by ServiceModelService.
 */
public class ServiceModel extends Model {
    private static final long serialVersionUID = 364569512509118083L;
    private static final Logger log = LoggerFactory.getLogger(ServiceModel.class);

    /**
     * Static, so a single monitor is shared by every instance. It is reentrant, which lets
     * saveLRUTokenMap call save while already holding it.
     */
    private static final Object readWriteLock = new Object();

    /**
     * Because it is transient, a freshly deserialized model reads false until init completes, and
     * save refuses to run while it is false.
     */
    private transient volatile boolean initialized = false;

    private transient ServiceModelService serviceModelService;
    private transient KeyStorage keyStorage;
    // Set to true if this client is authenticated, i.e. has a Login Key
    private transient Boolean loginKeyExists;

    /**
     * Loaded from the file-copier path during init and saved by save, on its own, because it is
     * not part of the serialized bytes.
     */
    private transient JobQueue<CopyJob> copyQueue;

    private ILicense license;
    /**
     * Only read or changed under readWriteLock; init replaces it with an empty set if
     * deserialization left it null.
     */
    private Set<String> upgradeFlags = new HashSet<String>();


    // These models maintain state between launches.
    private AppState appState = new AppState();
    private SocialNetworkModel socialNetworkModel;
    /**
     * Keyed by provider cluster guid. getProviderSocial adds entries on demand, and each stored
     * entry is initialized again on every init.
     */
    private Map<Long, ProviderSocialNetworkModel> providerSocialNetworkModels = new HashMap<Long, ProviderSocialNetworkModel>();
    private AlertModel alerts = new AlertModel();
    private SettingsStorageModel settingsModel;
    private PlanNetworkModel planNetworkModel;
    private RestoreJobQueue restore = new RestoreJobQueue();
    /**
     * Stays null until setAuthorityVersion is called.
     */
    private Long authorityVersion;



    /**
     * A null value, for example when it has never been set, reads as false in isSecureDataKeyBad.
     */
    private Boolean secureDataKeyBad;
    private boolean secureDataKeyUpdateRequired = false;

    private LRUTokenMap tokenMap;
    private byte[] keystoreBytes;

    private Long migrationLatestStoredFileTimestamp;

    private String migrationCoreConfigFilePath;

    private List<String> migrationCustomConfigFilesPaths;

    private ReplaceDeviceModel replaceDeviceModel;

    /**
     * Rebuilt on every init from the current social and plan network models.
     */
    private transient PeerNetworkFacade peerNetwork;

    private AuthorityFallbacks fallbacks;

    /**
     * Private, so instances come only from create() or from deserialization.
     */
    private ServiceModel() {
        // allow main app to manage creation
    }

    /**
     * Both references are required and must be set before anything below: the social model reset
     * calls isAuthenticated, which reads keyStorage. Settings and plan network models receive
     * init(this) on every call, including when they were deserialized.
     */
    public void init(ServiceModelService serviceModelService, KeyStorage keyStorage, IServiceConfig config,
                     IdentityInfo identityInfo) {
        this.serviceModelService = Objects.requireNonNull(serviceModelService);
        this.keyStorage = Objects.requireNonNull(keyStorage);
        if (upgradeFlags == null) {
            upgradeFlags = new HashSet<>();
        }
        if (appState == null) {
            appState = new AppState();
        }
        if (alerts == null) {
            alerts = new AlertModel();
        }
        if (settingsModel == null) {
            settingsModel = new SettingsStorageModel(this);
        }
        settingsModel.init(this);
        if (planNetworkModel == null) {
            planNetworkModel = new PlanNetworkModel(this);
        }
        planNetworkModel.init(this);
        if (restore == null) {
            restore = new RestoreJobQueue();
        }

        if (copyQueue == null) {
            // copyQueue is transient, so after deserialization it is null and is rebuilt and
            // loaded from disk on each launch.
            copyQueue = new JobQueue<CopyJob>(new AgentPaths().getFileCopierFile().toString());
            copyQueue.load();
        }

        if (providerSocialNetworkModels == null) {
            providerSocialNetworkModels = new HashMap<>();
        }
        providerSocialNetworkModels.values().forEach(ProviderSocialNetworkModel::init);

        if (tokenMap == null) {
            tokenMap = new LRUTokenMap();
        }

        if (replaceDeviceModel == null) {
            replaceDeviceModel = new ReplaceDeviceModel();
        }

        if (fallbacks == null) {
            fallbacks = new AuthorityFallbacks();
        }

        if (socialNetworkModel == null) {
            socialNetworkModel = new SocialNetworkModel(config);
        }
        socialNetworkModel.init(config);
        // Only an empty social model is reset. The reset is seeded with the identity and with the
        // current authentication state.
        if (socialNetworkModel.isEmpty()) {
            socialNetworkModel.reset(identityInfo, isAuthenticated());
        }

        peerNetwork = new PeerNetworkFacade(socialNetworkModel, planNetworkModel);

        // Set last, so a save attempted during a partial init is skipped.
        initialized = true;
    }

    /**
     * A non-null value overrides the key storage lookup in isAuthenticated; passing null restores
     * the lookup.
     */
    public void setLoginKeyExists(Boolean loginKeyExists) {
        this.loginKeyExists = loginKeyExists;
    }

    public void setAuthorityVersion(long cpcVersion) {
        this.authorityVersion = cpcVersion;
    }

    public void addUpgradeFlag(String upgradeFlag) {
        synchronized (readWriteLock) {
            upgradeFlags.add(upgradeFlag);
        }
    }

    public boolean isUpgradeFlag(String upgradeFlag) {
        synchronized (readWriteLock) {
            return upgradeFlags.contains(upgradeFlag);
        }
    }


    public Long getAuthorityVersion() {
        return authorityVersion;
    }

    public AppState getAppState() {
        return appState;
    }

    public SocialNetworkModel getSocial() {
        return socialNetworkModel;
    }

    public ReplaceDeviceModel getReplaceDeviceModel() {
        return replaceDeviceModel;
    }

    void setReplaceDeviceModel(ReplaceDeviceModel replaceDeviceModel) {
        this.replaceDeviceModel = replaceDeviceModel;
    }

    public SettingsStorageModel getSettingsStorage() {
        return settingsModel;
    }

    public PlanNetworkModel getPlanNetwork() {
        return planNetworkModel;
    }

    /**
     * A lookup miss creates and stores a new model, so merely reading a guid adds it to the
     * persisted map. For example, a first call with guid 7 logs and adds an entry, and a second
     * call returns that same instance.
     */
    public ProviderSocialNetworkModel getProviderSocial(long providerClusterGuid) {
        synchronized (readWriteLock) {
            ProviderSocialNetworkModel p = providerSocialNetworkModels.get(providerClusterGuid);
            if (p == null) {
                log.info("PROVIDER: Adding provider model. providerClusterGuid=" + providerClusterGuid);
                p = new ProviderSocialNetworkModel(providerClusterGuid);
                providerSocialNetworkModels.put(providerClusterGuid, p);
            }
            return p;
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while other threads add or
     * remove providers.
     */
    public List<Long> getProviderGuids() {
        synchronized (readWriteLock) {
            return new ArrayList<Long>(providerSocialNetworkModels.keySet());
        }
    }

    public void removeProviderSocial(long providerClusterGuid) {
        synchronized (readWriteLock) {
            providerSocialNetworkModels.remove(providerClusterGuid);
        }
    }

    public PeerNetwork getPeerNetwork() {
        return peerNetwork;
    }

    /**
     * Throws NullPointerException if init never ran, before the initialized check is reached.
     * Inside the lock the order is: notifyObservers, alert cleanup, copy queue save, and finally
     * the whole-model persist.
     */
    public void save() {
        Objects.requireNonNull(serviceModelService);
        // Cleanup is done in the write lock in the case that we see these cleaned up
        // where a job is added in between.
        synchronized (readWriteLock) {
            if (!initialized) {
                // We should not be saving unless we know initialization has been completed.
                log.warn("Ignoring save attempt, ServiceModel is not initialized");
                return;
            }
            // Sync observers with the models for persistence
            notifyObservers();

            // Cleanup the alerts
            getAlerts().cleanup();

            copyQueue.save();

            // After all models are updated, persist this entire model.
            serviceModelService.persist();
        }
        // Called after the lock is released; it writes the app log only while the service
        // lifecycle is not stopped.
        serviceModelService.updateAppLog();
    }

    public void close() {
        // The null check covers a model that was never initialized.
        if (copyQueue != null) {
            copyQueue.close();
        }
    }

    public static ServiceModel create() {
        ServiceModel sm = new ServiceModel();
        // addAuthorityFallbacks in ServiceModelService seeds the default authority only while this
        // first-run flag is true.
        sm.appState.setFirstRun(true);
        return sm;
    }

    public boolean isLicense() {
        return license != null;
    }

    public ILicense getLicense() {
        // When no license is set, a new CPLicense is returned on each call and is not stored, so
        // isLicense still reports false.
        return (license != null) ? license : new CPLicense();
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public AlertModel getAlerts() {
        return alerts;
    }

    public RestoreJobQueue getRestoreQueue() {
        return restore;
    }

    /**
     * When the override flag is null, this needs keyStorage, which init assigns. For example, a
     * null flag and a login key of length 0 give false.
     */
    public boolean isAuthenticated() {
        if (loginKeyExists != null) {
            return loginKeyExists;
        }

        IArchiveKey loginKey = keyStorage.getLoginKey();
        return loginKey != null && loginKey.getLength() > 0;
    }

    public boolean isAuthorized() {
        // All three must hold: a license is set, the social model is not empty, and the client is
        // authenticated.
        return isLicense() && !getSocial().isEmpty() && isAuthenticated();
    }

    public JobQueue<CopyJob> getCopyQueue() {
        return copyQueue;
    }

    /**
     * The map is replaced even when save then skips because the model is uninitialized, so the
     * change may exist only in memory.
     */
    public void saveLRUTokenMap(final LRUTokenMap tokenMap) {
        synchronized (readWriteLock) {
            this.tokenMap = tokenMap;
            save();
        }
    }

    public LRUTokenMap getLRUTokenMap() {
        synchronized (readWriteLock) {
            return tokenMap;
        }
    }

    @Deprecated
    byte[] getKeystoreBytes() {
        return keystoreBytes;
    }

    @Deprecated
    void setKeystoreBytes(byte[] keystoreBytes) {
        this.keystoreBytes = keystoreBytes;
    }

    public boolean isReauthorize() {
        // Gives the same answer as isAuthenticated.
        return isAuthenticated();
    }

    public void setSecureDataKeyBad(final boolean badKey) {
        this.secureDataKeyBad = badKey;
    }

    public boolean isSecureDataKeyBad() {
        return (this.secureDataKeyBad != null && this.secureDataKeyBad.booleanValue());
    }

    /**
     * Sets whether the SecureDataKey Key Store needs to be updated.
     */
    public void setSecureDataKeyUpdateRequired(boolean secureDataKeyUpdateRequired) {
        this.secureDataKeyUpdateRequired = secureDataKeyUpdateRequired;
    }

    public boolean isSecureDataKeyUpdateRequired() {
        return secureDataKeyUpdateRequired;
    }

    public Long getMigrationLatestStoredFileTimestamp() {
        return migrationLatestStoredFileTimestamp;
    }

    public void setMigrationLatestStoredFileTimestamp(Long migrationLatestStoredFileTimestamp) {
        this.migrationLatestStoredFileTimestamp = migrationLatestStoredFileTimestamp;
    }

    public void setMigrationCoreConfigFilePath(String migrationCoreConfigFileReferencePath) {
        this.migrationCoreConfigFilePath = migrationCoreConfigFileReferencePath;
    }

    public String getMigrationCoreConfigFilePath() {
        return migrationCoreConfigFilePath;
    }

    public List<String> getMigrationCustomConfigFilesPaths() {
        return migrationCustomConfigFilesPaths;
    }

    public void setMigrationCustomConfigFilesPaths(List<String> migrationCustomConfigFilesPaths) {
        this.migrationCustomConfigFilesPaths = migrationCustomConfigFilesPaths;
    }

    public AuthorityFallbacks getFallbacks() {
        return fallbacks;
    }

    public void setFallbacks(AuthorityFallbacks fallbacks) {
        this.fallbacks = fallbacks;
    }

    /**
     * All failures, including a null field when this runs before init, are caught and logged as a
     * warning instead of being thrown.
     */
    public void log(Logger log) {
        try {
            log.info("ServiceModel.authenticated=" + isAuthenticated());
            log.info("ServiceModel.authorized=" + isAuthorized());
            log.info("ServiceModel.license=" + this.license);
            log.info("ServiceModel.authorityVersion=" + this.authorityVersion);
            log.info("ServiceModel.migrationLastConfigFileRequestMs=" + this.migrationLatestStoredFileTimestamp);
            log.info("ServiceModel.migrationCoreConfigFilePath=" + this.migrationCoreConfigFilePath);
            log.info("ServiceModel.migrationCustomConfigFilesPaths=" + this.migrationCustomConfigFilesPaths);
            if (isSecureDataKeyBad()) {
                log.info("ServiceModel.secureDataKeyBad=true");
            }
            log.info("ServiceModel.secureDataKeyUpdateRequired={}", secureDataKeyUpdateRequired);
            log.info("ServiceModel.fallbacks={}", fallbacks);
            this.socialNetworkModel.log(log);
            if (this.providerSocialNetworkModels != null) {
                List<ProviderSocialNetworkModel> list;
                synchronized (readWriteLock) {
                    // Provider models are copied under the lock and logged outside it, so slow
                    // logging does not hold readWriteLock.
                    list = new ArrayList<>(providerSocialNetworkModels.values());
                }
                for (ProviderSocialNetworkModel psn : list) {
                    psn.log(log);
                }
            }
            if (this.planNetworkModel != null) {
                planNetworkModel.log(log);
            }
            this.appState.log(log);
            this.alerts.log(log);
            this.restore.log(log);
            this.copyQueue.log(log);
            this.replaceDeviceModel.log(log);
        }
        catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }
}
