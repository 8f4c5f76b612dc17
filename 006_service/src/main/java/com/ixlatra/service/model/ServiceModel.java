/*
 * Keeps the client's persistent state: license, password, app state, social network, alerts,
 * restores, authority and migration settings, replace-device data and UI tokens. It stores all of
 * it as one encrypted object in the model file, while the keys live in a separate ServiceKeys
 * file. load decrypts the model or creates a first-run one, runs init to rebuild transient parts
 * and fill fields missing from older files, and then loads the keys. save notifies observers,
 * prunes alerts, writes the file under a static lock and saves the copy queue. Once a
 * ServiceModelService has taken the model, save also asks it to update the app log.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.service.peer.SocialPeerNetwork;
import com.ixlatra.service.ui.http.LRUTokenMap;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.LangUtils;
import com.lorbetec.service.model.KeyStorage;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceModel extends Model implements Serializable {

    private static final long serialVersionUID = 364569512509118083L;
    private static final Logger log = Logger.getLogger(ServiceModel.class.getName());
    /**
     * Fixed key for the model file; a file written under another key fails to decrypt, and load
     * then starts a new model.
     */
    public static final byte[] CRYPTO_KEY = "b1f37f85-c024-4362-b5e0-fc020953b6a4".getBytes();
    /**
     * Separate from the ServiceKeys lock; it covers model file reads and writes across all
     * instances.
     */
    private static final ReentrantLock readWriteLock = new ReentrantLock();

    private transient String modelFilename;
    private transient String securityKeyPrimaryFilename;
    /**
     * Transient fields are not stored, and their initializers don't run on deserialization, so
     * keys is null after decryption until load assigns it.
     */
    private transient ServiceKeys keys = new ServiceKeys();
    private transient JobQueue<CopyJob> copyQueue;
    // the client runtime's owner of this model, once it took it (see init below)
    private transient ServiceModelService serviceModelService;

    private boolean localLicense;
    private ILicense license;
    private String password;
    
    /**
     * Field initializers don't run when the model is deserialized, so a field absent from an older
     * file comes back null; init replaces each such null.
     */
    private Set<String> upgradeFlags = new HashSet<String>();

    private AppState appState = new AppState();
    private SocialNetworkModel socialNetworkModel;
    private AlertModel alerts = new AlertModel();
    private Map<String, IAlert> cpcAlerts = new HashMap<String, IAlert>();//guid, alert
    private RestoreJobQueue restore = new RestoreJobQueue();
    private Locale historyLocale;//physical file history locale
    private boolean loginDeferred = false;

    // The authority, data-key, migration and replace-device state (see IServiceModel).
    private Long authorityVersion;
    /**
     * Boxed so that a file without this value reads as null; isSecureDataKeyBad treats null as
     * false.
     */
    private Boolean secureDataKeyBad;
    private boolean secureDataKeyUpdateRequired;
    private String migrationCoreConfigFilePath;
    private List<String> migrationCustomConfigFilesPaths;
    private ReplaceDeviceModel replaceDeviceModel = new ReplaceDeviceModel();
    private AuthorityFallbacks fallbacks = new AuthorityFallbacks();
    private transient PeerNetwork peerNetwork;
    private LRUTokenMap tokenMap = new LRUTokenMap();

    private ServiceModel() {
        super();
    }

    /**
     * Runs from load, or from the public init while copyQueue is still null.
     * socialNetworkModel.init sets the config only when the model has none, because that config is
     * transient and is lost on deserialization.
     */
    private void init(ServiceConfig config) {
    	if (upgradeFlags == null) {
    		upgradeFlags = new HashSet<String>();
    	}
        if (appState == null) {
        	appState = new AppState();
        }
        if (socialNetworkModel == null) {
            socialNetworkModel = new SocialNetworkModel(config);
        }
        socialNetworkModel.init(config);
        // Rebuilt on every init because peerNetwork is transient.
        peerNetwork = new SocialPeerNetwork(socialNetworkModel);
        if (replaceDeviceModel == null) {
            replaceDeviceModel = new ReplaceDeviceModel();
        }
        if (fallbacks == null) {
            fallbacks = new AuthorityFallbacks();
        }
        if (tokenMap == null) {
            tokenMap = new LRUTokenMap();
        }
        if (alerts == null) {
        	alerts = new AlertModel();
        }
        if (cpcAlerts == null) {
        	cpcAlerts = new HashMap<String, IAlert>();//guid, alert
        }
        if (restore == null) {
        	restore = new RestoreJobQueue();
        }
        // The queue is read from its own file here once; every later save of the model also saves
        // it.
        if (copyQueue == null) {
        	copyQueue = new JobQueue<CopyJob>(config.getFileCopierLocation());
        	copyQueue.load();
        }
        // Filenames are taken from the config on every init, so a model read from disk is written
        // back to the currently configured locations.
        modelFilename = config.getServiceModelLocation();
        securityKeyPrimaryFilename = config.getSecurityKeyLocation();
    }

    /**
     * The client runtime's ServiceModelService takes this model: it saves it at shutdown and has the
     * app log written after each save. A model made by {@link #create()} gets its config parts here.
     * The keys stay in {@link ServiceKeys} and the GUID is ComputerUniqueId's, which the runtime's
     * IdentityInfo follows, so keyStorage and identityInfo add nothing here.
     */
    public void init(ServiceModelService serviceModelService, KeyStorage keyStorage, IServiceConfig config,
                     IdentityInfo identityInfo) {
        // Must be non-null: from now on, save calls updateAppLog on it.
        this.serviceModelService = Objects.requireNonNull(serviceModelService);
        // A null copyQueue marks a model from create() that init hasn't seen; a model from load
        // has already run init.
        if (copyQueue == null) {
            init(config.getConfig());
        }
        // A social network with no own computer or user id is rebuilt from the config's defaults.
        if (socialNetworkModel.isEmpty()) {
            socialNetworkModel.reset();
        }
    }

    /**
     * A new model, marked as first run; init must follow.
     */
    public static ServiceModel create() {
        ServiceModel sm = new ServiceModel();
        // Only fresh models are marked first run; deserialized ones keep their stored app state.
        sm.appState.setFirstRun(true);
        return sm;
    }

    /**
     * Deauthorize the client. This clears the password, keys, license, app
     * state, social network, alerts, restores and upgrade flags, then saves.
     */
    public void deauthorize() {
        // setLicense(null, false) also clears the social network's local dev license flag. The
        // social network is reset to its defaults rather than left empty, and the whole model is
        // then written.
        this.setPassword(null);
        this.keys.clear();
        this.setLicense(null, false);
        this.appState.clear();
        this.socialNetworkModel.reset();
        this.alerts.clear();
        this.cpcAlerts.clear();
        this.restore.clear();
        this.upgradeFlags.clear();
        
        this.save();
    }

    public void addUpgradeFlag(String flag) {
        this.upgradeFlags.add(flag);
    }
    public void removeUpgradeFlag(String flag) {
        this.upgradeFlags.remove(flag);
    }
    public boolean isUpgradeFlag(String flag) {
        return this.upgradeFlags.contains(flag);
    }
    
    public AppState getAppState() {
        return this.appState;
    }
    
    public SocialNetworkModel getSocial() {
        return this.socialNetworkModel;
    }
  
    /**
     * Observers are notified and alerts cleaned even when no filename is set yet, in which case
     * nothing is written. A write failure is rethrown as DebugRuntimeException, and the copy queue
     * save and app log update are skipped.
     */
    public void save() {
        notifyObservers();
        getAlerts().cleanup();
        if (modelFilename == null) {
            return;
        }
        try {
            readWriteLock.lock();
            FileUtility.writeBytes(modelFilename, Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to persist ServiceModel, "+e.getMessage(), e, modelFilename);
        } finally {
            readWriteLock.unlock();
        }
        // Runs after the model lock is released; the copy queue has its own file.
        this.copyQueue.save();
        WriteLogger.log("ServiceModel");
        if (serviceModelService != null) {
            serviceModelService.updateAppLog();
        }
    }
    
    /**
     * Replaces the auth token map of the local UI's HTTPS API and persists at once.
     */
    public void saveLRUTokenMap(LRUTokenMap tokenMap) {
        this.tokenMap = tokenMap;
        save();
    }

    public LRUTokenMap getLRUTokenMap() {
        return tokenMap;
    }

    public void saveKeys() {
    	// ServiceKeys.save deletes the key file instead of writing it when the keys are not
    	// authenticated.
    	ServiceKeys.save(this.keys, this.securityKeyPrimaryFilename);    	
    }

    public void close() {
        if (copyQueue != null) {
            copyQueue.close();
        }
    }

    /**
     * Goes through load, so it reads the same files and may migrate and rewrite an old key file.
     */
    public static ServiceModel createTransientModel(ServiceConfig config) {
        return ServiceModel.load(config);
    }
    
    public static ServiceModel load(ServiceConfig config) {
        ServiceModel sm = null;

        // attempt to load model
        if (LangUtils.hasValue(config.getServiceModelLocation())) {
            // Skipped when no model location is configured, which leads to a new first-run model
            // below.
            try {
                readWriteLock.lock();
                byte[] bytes = FileUtility.readBytes(config.getServiceModelLocation());
                sm = (ServiceModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
                // init runs before cleanup so that fields missing from an older file are filled
                // first.
                sm.init(config);
                // clean any old alerts out before broadcasting the new state
                boolean removed = sm.getAlerts().cleanup();
                // Observers are notified here only when cleanup removed something.
                if (removed) sm.notifyObservers();
            } catch (FileNotFoundException e) {
                // ignore
            } catch (Throwable e) {
                // Any other failure, such as a decrypt error or a failed cast, discards what was
                // read and falls through to a new model; the file itself stays until the next save
                // overwrites it.
                sm = null;
                log.log(Level.WARNING, "Unable to load ServiceModel, an old incompatible service model was found. Cleared the model and starting over.", e);
            } finally {
                readWriteLock.unlock();
            }
        }

        // create new model
        if (sm == null) {
            sm = create();
            sm.init(config);
        }

        // attempt the load the new style ServiceKeys file (synchronized too)
        if (LangUtils.hasValue(config.getSecurityKeyLocation())) {
            // The model's stored password is passed for migrating an old key file. keys is
            // transient, so a loaded model has null keys until this assignment.
            ServiceKeys sk = ServiceKeys.load(sm.getPassword(), config.getSecurityKeyLocation());
            sm.keys = sk;
        }

        // fall back to empty keys when none could be loaded
        if (sm.keys == null) {
            // ServiceKeys.load returns null for a missing or unreadable file, and keys stays null
            // when no key location is set; e.g. a first run with neither file ends with a
            // first-run model and empty keys.
            sm.keys = new ServiceKeys();
        }

        return sm;
    }
    
    public boolean isLocalLicense() {
        return localLicense;
    }

    public boolean isLicense() {
        return this.license != null;
    }

    public ILicense getLicense() {
        // Never returns null: without a license, a new License is returned, so callers use
        // isLicense to tell the two cases apart.
        return this.license != null ? this.license : (ILicense) new License();
    }

    /**
     * Set the License and whether it is a local license.
     */
    public void setLicense(ILicense license, boolean localLicense) {
        this.license = license;
        this.localLicense = localLicense;
        // Copies the local flag into the social network, which reads it when building its default
        // user on reset.
        this.socialNetworkModel.setLocalDevLicense(localLicense);
    }

    public ServiceKeys getKeys() {
        return this.keys;
    }

    public void setKeys(ServiceKeys keys) {
        this.keys = keys;
    }

    public AlertModel getAlerts() {
        return alerts;
    }

    public void addCPCAlert(IAlert alert) {
    	// Keyed by guid, so a second alert with the same guid replaces the first.
    	synchronized (cpcAlerts) {
    		cpcAlerts.put(alert.getGuid(), alert);
		}
    }
    
    public Collection<IAlert> getAndClearCPCAlerts() {
    	List<IAlert> copy;
    	// The copy and the clear happen under the same monitor addCPCAlert uses, so no add can
    	// fall between them.
    	synchronized (cpcAlerts) {
        	copy = new ArrayList<IAlert>(cpcAlerts.size());
    		copy.addAll(cpcAlerts.values());
    		cpcAlerts.clear();
    	}
    	return copy;
    }
    
    public RestoreJobQueue getRestoreQueue() {
    	return restore;
    }
    
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * This is true if there is a login key and the local user in the social
     * network has an e-mail address.
     */
    public boolean isAuthenticated() {
        // Needs both a non-empty login key and an e-mail on the social network's own user.
        return this.keys.isAuthenticated() && LangUtils.hasValue(socialNetworkModel.getMyUser().getEmail());
    }

    /**
     * Return true if there is a license, the social network is not empty, the
     * client is authenticated and the login key is not empty.
     */
    public boolean isAuthorized() {
        // Adds a license and a non-empty social network to the isAuthenticated check.
        return this.license != null && !getSocial().isEmpty() && this.isAuthenticated() && this.keys.getLogin().size() > 0;
    }

    public boolean isPasswordMatch(String userPassword) {
        // Only an authorized client can match; the comparison is exact and case-sensitive, and a
        // null or empty input never matches.
        return (isAuthorized() && LangUtils.hasValue(userPassword) && userPassword
            .equals(getPassword()));
    }

    public JobQueue<CopyJob> getCopyQueue() {
        return copyQueue;
    }
    
    public void setHistoryLocale(Locale historyLocale) {
    	this.historyLocale = historyLocale;
    }
    
    public Locale getHistoryLocale() {
    	return this.historyLocale;
    }
    
    public void setLoginDeferred(boolean loginDeferred) {
    	this.loginDeferred = loginDeferred;
    }
    
    public boolean isLoginDeferred() {
    	return this.loginDeferred;
    }
    
    public void log() {
        try {
            log.config("ServiceModel.authenticated=" + isAuthenticated());
            log.config("ServiceModel.authorized=" + isAuthorized());
            log.config("ServiceModel.license=" + this.license);
            // Logs only whether a password is set, not its value.
            log.config("ServiceModel.password=" + (this.password != null ? "********" : null));
            log.config("ServiceModel.modelFilename=" + this.modelFilename);
            log.config("ServiceModel.securityKeyPrimaryFilename="
                + this.securityKeyPrimaryFilename);
            log.config("ServiceModel.historyLocale="
                + this.historyLocale);
            log.config("ServiceModel.loginDeferred="
                + this.isLoginDeferred());

            this.socialNetworkModel.log();
            this.appState.log();
            this.alerts.log();
            this.restore.log();
            this.copyQueue.log();

            this.keys.log();
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    public PeerNetwork getPeerNetwork() {
        return peerNetwork;
    }

    public ReplaceDeviceModel getReplaceDeviceModel() {
        return replaceDeviceModel;
    }

    void setReplaceDeviceModel(ReplaceDeviceModel replaceDeviceModel) {
        this.replaceDeviceModel = replaceDeviceModel;
    }

    public boolean isReauthorize() {
        // Gives the same result as isAuthenticated.
        return isAuthenticated();
    }

    public void setSecureDataKeyBad(boolean secureDataKeyBad) {
        this.secureDataKeyBad = secureDataKeyBad;
    }

    public boolean isSecureDataKeyBad() {
        return secureDataKeyBad != null && secureDataKeyBad;
    }

    public void setSecureDataKeyUpdateRequired(boolean secureDataKeyUpdateRequired) {
        this.secureDataKeyUpdateRequired = secureDataKeyUpdateRequired;
    }

    public boolean isSecureDataKeyUpdateRequired() {
        return secureDataKeyUpdateRequired;
    }

    public AuthorityFallbacks getFallbacks() {
        return fallbacks;
    }

    public void setFallbacks(AuthorityFallbacks fallbacks) {
        this.fallbacks = fallbacks;
    }

    public void setAuthorityVersion(long authorityVersion) {
        this.authorityVersion = authorityVersion;
    }

    public Long getAuthorityVersion() {
        return authorityVersion;
    }

    public void setMigrationCoreConfigFilePath(String migrationCoreConfigFilePath) {
        this.migrationCoreConfigFilePath = migrationCoreConfigFilePath;
    }

    public String getMigrationCoreConfigFilePath() {
        return migrationCoreConfigFilePath;
    }

    public void setMigrationCustomConfigFilesPaths(List<String> migrationCustomConfigFilesPaths) {
        this.migrationCustomConfigFilesPaths = migrationCustomConfigFilesPaths;
    }

    public List<String> getMigrationCustomConfigFilesPaths() {
        // A missing list yields a new empty list on each call, so adding to the returned list
        // stores nothing; the setter is the way to store paths.
        return migrationCustomConfigFilesPaths != null ? migrationCustomConfigFilesPaths : new ArrayList<String>();
    }

    /**
     * The client runtime's log of the model (its logger), besides {@link #log()}.
     */
    public void log(com.renrilin.logging.Logger logger) {
        logger.info("ServiceModel.authenticated={}, authorized={}, license={}", isAuthenticated(), isAuthorized(),
                license);
        logger.info("ServiceModel.authorityVersion={}, secureDataKeyBad={}, secureDataKeyUpdateRequired={}",
                authorityVersion, isSecureDataKeyBad(), secureDataKeyUpdateRequired);
        logger.info("ServiceModel.migrationCoreConfigFilePath={}, migrationCustomConfigFilesPaths={}",
                migrationCoreConfigFilePath, migrationCustomConfigFilesPaths);
        logger.info("ServiceModel.fallbacks={}", fallbacks);
        replaceDeviceModel.log(logger);
    }
}
