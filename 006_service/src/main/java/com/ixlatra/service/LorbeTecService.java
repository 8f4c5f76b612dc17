package com.ixlatra.service;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.CPVersionService;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.FreeTrialAlert;
import com.ixlatra.common.alert.HelpPersonalizeAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.LicenseExpiredAlert;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.LocalLicenseModel;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.PatchManager;
import com.ixlatra.service.upgrade.UpgradeManager;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.i18n.Text;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.LibPathHacker;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Format42;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.os.FileCopier;
import com.renrilin.os.mac.activity.UserActivityDriver;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.os.win.registry.RegistryEditor;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.ui.http.JettyImpl;
import com.renrilin.service.ui.http.JettyServer;
import com.renrilin.service.uiinfo.UIInfoService;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.SystemProperty;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.renrilin.xml.XmlTool;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.win32.process.CurrentProcess;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jtux.UProcess;

public class LorbeTecService implements IBackupApp, DownloadManager.IDownloadHandler,
		LorbeTecServiceMBean, CPService {

	public static final Logger log = Logger
			.getLogger(LorbeTecService.class.getName());

	private ServiceModel model;
	private BackupController backup;
	private UIController ui;
	private PeerController peer;

	private ServiceConfig config;

	private String[] startArgs;
	private FileCopier fileCopier;

	private final PropertiesUtil programArguments = new PropertiesUtil(new Properties());

	private final long startTimeInMillis = Time.getNowInMillis();

	private final ServiceCommand command = new ServiceCommand(this);

	private static boolean staticlyInitialized = false;

	private static final String DEFAULT_LOG_PROPERTIES_FILENAME = "conf/service.log.properties";
	private static final String CHANNEL_PARTNER_INDICATOR_FILENAME = ".cpp";
	private static final String APP_CODE = "CPS";
	private static final String CPD_SHORTCUT = "LorbeTec Tray.lnk";

	private DownloadManager downloadMgr;

	private ClientServiceManager clientServices;

	private final HttpTokenAuthorizer httpTokenAuthorizer = new HttpTokenAuthorizer(this);

	private JettyServer jetty;

	private final IListener listener = new Listener(this);
	/**
	 * A plain lock object shared by main(), the shutdown hook and exit(). It is never used as an
	 * array.
	 */
	public static final Object MAIN_MONITOR = new Object[0];
	private static LorbeTecService service;
	private static boolean stopped = false;

	private static boolean cleanAndExit;

	public void start(String[] args) {
		stopped = false;

		// Verify the hashing methods up front.
		StringHasher.C42.verifyMethodsExist(log);

		// Add a shutdown hook to clean things up and notify the main thread. This is only done
		// on OSes other than Windows; on Windows, exit() does the cleanup itself.
		if (!SystemProperties.isOs(Os.Windows)) {
			log.info("Adding shutdown hook."); 
			// The hook cleans up, waits 2 s, wakes main() and then halts. halt(0) ends the JVM at
			// once and does not wait for any other hook that is still running.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						SystemOut.fine(getClass(), "run", "ShutdownHook...calling cleanup");
						cleanup();
						SystemOut.fine(getClass(), "run", "ShutdownHook...sleeping 2 seconds");
						Thread.sleep(2000);
						synchronized (MAIN_MONITOR) {
							SystemOut.fine(getClass(), "run", "ShutdownHook...notify main of shutdown.");
							MAIN_MONITOR.notifyAll();
						}
					}
					catch (InterruptedException e) {
					}
					SystemOut.fine(getClass(), "run", "ShutdownHook...calling halt.");
					Runtime.getRuntime().halt(0);
				}
			});
		}

		try {
			startArgs = args;
			Properties argProps = AppUtil.getCommandLineProperties(args);
			programArguments.setFromAnother(argProps);

			String cpargs = programArguments.getOptional("CP_ARGS");
			// CP_ARGS holds more properties packed into one string. They are applied after the
			// regular arguments, so they replace any key already set.
			if (LangUtils.hasValue(cpargs)) {
				Properties cpArgProps = AppUtil.fromString(cpargs);
				programArguments.setFromAnother(cpArgProps);
			}

			String version = programArguments.getOptional("version");
			if (LangUtils.hasValue(version)) {
				// The version override is honoured only when a dev environment is explicitly
				// specified. It must parse as a long.
				if (SystemProperties.isDevEnvSpecified()) {
					CPVersion.setVersion(Long.parseLong(version));
				}
			}

			// tell the system to copy anything in the .Custom folder, optionally waiting
			// for a custom skin to appear
			boolean waitForCustom = programArguments.getOptionalBoolean("waitForCustom", false);
			// Runs before loadConfig() so that config files delivered in .Custom/ are in place
			// when the config is read.
			copyCustom(waitForCustom);

			// Load the config. In a dev environment the "license" and "channelPartner" program
			// arguments override the config values.
			loadConfig();
			if (SystemProperties.isDevEnv()) {
				String lic = programArguments.getOptional("license");
				if (LangUtils.hasValue(lic)) {
					config.licenseFile.setValue(lic);
				}
				Boolean proClient = programArguments.getOptionalBoolean("channelPartner");
				if (proClient != null) {
					config.channelPartner.setValue(proClient);
				}
			}
			// SystemUpgrade unpacks and records patches under c42.upgrade.path: the config's
			// upgrade folder, unless given on the command line.
			if (System.getProperty(SystemProperty.UPGRADE_DIR) == null) {
				System.setProperty(SystemProperty.UPGRADE_DIR,
						new File(config.servicePeer.upgradePath.getValue()).getAbsolutePath());
			}

			// This flag is static, so it is shared across the whole JVM. Logging setup, native
			// library loading, process priority and the backup handler factory therefore run only
			// on the first start(). A later start() in the same JVM only logs the banner.
			if (!staticlyInitialized) {
				staticlyInitialized = true;

				// Needs the loaded config, because the log file locations come from it.
				readLoggingConfiguration();

				log.info("*************************************************************");
				log.info("*************************************************************");
				log.info("STARTED LorbeTecService - " + config.serviceUI.getServiceLocation());
				log.info("VERSION = " + CPVersion.asString());
				log.config("ARGS = " + LangUtils.arrayToString(startArgs));
				log.config("LOCALE = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
				log.config("*** PROGRAM ARGUMENT PROPERTIES ***");
				programArguments.dumpProperties(log, Level.CONFIG);

				SystemProperties.dumpProperties(log, Level.CONFIG);
				XmlTool.log();

				loadLibraries();

				if (SystemProperties.isOs(Os.Windows)) {
					try {
						CurrentProcess cp = new CurrentProcess();
						cp.setPriorityBoost(false);
						cp.setPriorityClass(com.jniwrapper.win32.process.Process.PriorityClass.IDLE_PRIORITY_CLASS);
					}
					catch (Exception e) {
						log.log(Level.WARNING, "Exception setting process priority and boost! "
								+ e, e);
					}
				}

				String handlerFile = config.serviceBackup.backup.handlerFile.getValue();
				BackupHandlerFactory.initialize(handlerFile);
			}
			else {
				log.info("*************************************************************");
				log.info("STARTED LorbeTecService - " + config.serviceUI.getServiceLocation());
				log.info("VERSION = " + CPVersion.asString());
			}

			// Must call config.load prior to this call, most likely.
			loadModel();

			// Runs after loadModel(), because the check is skipped while no model exists.
			checkHistoryLogLocale(false);
			HistoryLogger.init(config.historyLog.getValue());
			HistoryLogger.info(this.getClass().getSimpleName() + ".started");

			checkAuthority();

			config.log();

			log.config("Config: " + config);
			log.info("*************************************************************");

			// Process any command-line commands.
			String commands = programArguments.getOptional("command");
			// Set only when a dev environment is explicitly specified and the commands contain
			// both "exit" and "clean all". When set, cleanup() skips model.save() so that the
			// files just removed are not written back.
			cleanAndExit = SystemProperties.isDevEnvSpecified() && LangUtils.hasValue(commands)
					&& commands.indexOf("exit") > -1 && commands.indexOf("clean all") > -1;
			// All command-line commands run before the exit check below. The check is a substring
			// match, so any command text containing "exit" stops startup here. The file copier,
			// peers and UI are then never created.
			command.runAll(commands);
			if (LangUtils.hasValue(commands) && commands.indexOf("exit") > -1) {
				log.info("Command-line EXIT, skipping setup and start.");
				return;
			}

			// Start the file copier. We do this before anything that may make use of the copier
			// and after any command that might clean the model.
			fileCopier = new FileCopier(model.getCopyQueue());
			fileCopier.start();

			PeerFactory peerFactory = PeerFactory.getInstance();
			// PeerFactory is a process-wide singleton. Its MessageProvider is configured and
			// started only once, and a later start() reuses the running one.
			if (!peerFactory.isStarted()) {
				final MessageProviderOptions options = new MessageProviderOptions();
				options.name = "Peer";
				options.numWorkers = config.servicePeer.inboundWorkers.getValue();
				options.socketSendBufferSize = config.servicePeer.socketSendBufferSize
						.getValue();
				options.socketReceiveBufferSize = config.servicePeer.socketReceiveBufferSize
						.getValue();
				options.trafficClass = config.serviceBackup.tcpTrafficClass.get();
				options.tcpNoDelay = config.serviceBackup.tcpNoDelay.getValue();
				// Need an encrypted communications channel
				options.securityEnabled = true;
				options.watchNetworkInterfaces = true; // Watch for NetInterface changes
				log.info("Creating MessageProvider with options=" + options);
				if (!options.securityEnabled) {
					log.info("Disabling MessageProvider's Security Provider!");
				}
				final MessageProvider provider = new MessageProvider(options);
				provider.setInboundMessageBufferSize(config.servicePeer.inboundMessageBufferSize
						.getValue());
				provider.setOutboundMessageBufferSize(config.servicePeer.outboundMessageBufferSize
						.getValue());
				provider.logSocketDefaults();
				// With a PAC file, remote sessions connect through the proxies it names.
				final File pacFile = CpsFolders.getPACFilePath().toFile();
				if (pacFile.exists()) {
					log.info("Proxy auto-config file: " + pacFile);
					provider.setProxyAutoConfig(new ProxyAutoConfig(pacFile));
				}
				peerFactory.setMessageProvider(provider);

				peerFactory.start();
			}

			downloadMgr = new DownloadManager(this, new File(
					config.servicePeer.upgradePath.getValue()));

			backup = new BackupController(this, peerFactory.getMessageProvider());
			peer = new PeerController(this);
			ui = new UIController(this, config.serviceUI.getServiceLocation());

			this.ui.start();

			// Only set up the backup layer if we are authorized.
			if (model.isAuthorized() && model.getKeys().isBackupKeys()) {
				backup.setUp();
			}
			else {
				log.info("Not authorized, skip setting up backup layer.");
				// If we are not then keep going, we may still be able to talk to peers.
			}

			// The client runtime: its injector, services, startup jobs and upgrade steps.
			clientServices = ServiceModule.start(this, model.isAuthorized());

			// The local UI's HTTPS API, then the UI info file that tells the desktop how to reach it.
			jetty = new JettyServer(this, new JettyImpl());
			try {
				jetty.start();
				DependencyInjectionBridge.getDependency(UIInfoService.class).writeUIInfo(httpTokenAuthorizer);
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Unable to start the UI's HTTPS API, " + e, e);
			}

			// Now allow the UpgradeManager to do any of its thang to the model, etc.
			checkUpgrade();

			// true means patches will be applied. Startup stops before the start menu and peer
			// listening are set up.
			if (PatchManager.run(this, true)) {
				log.info("PatchManager indicated that patches must be applied!");
				return;
			}
			else if (stopped) {
				log.info("LorbeTecService has already been stopped!");
				return;
			}

			configureStartMenu(config.systrayOnStartup.getValue());

			// Now start listening for peers.
			peer.start();
			clientServices.serviceReady();

			SystemWatcher.addSystemCheck(new FilesRemovedSystemCheck());
		}
		catch (BindException e) {
			log.log(Level.WARNING, ">>>>> LorbeTecService is already running on "
					+ config.serviceUI.getServiceLocation().getFullAddress() + " <<<<<");
			exit(false);
		}
		catch (PeerException e) {
			log.log(Level.WARNING, ">>>>> LorbeTecService is already listening on "
					+ config.location + " <<<<<");
			exit(false);
		}
		catch (Throwable e) {
			log.log(Level.WARNING, "" + e.getMessage(), e);

			// Also print to the console, since the log output can get lost in the shutting down JVM.
			System.out.println("Exiting!!! " + e);
			e.printStackTrace();

			exit(true);
		}
	}

	/**
	 * Get the FileCopier.
	 */
	public FileCopier getFileCopier() {
		return fileCopier;
	}

	/**
	 * Load the configuration, converting old settings and filling in the user name and user home
	 * when they are missing. The config is saved if anything changed.
	 */
	private void loadConfig() throws Exception {
		final String configXmlFile = programArguments.getOptional("config");
		config = new ServiceConfig(LangUtils.hasValue(configXmlFile) ? new File(configXmlFile)
				: null);
		// The listener is registered before config.load(). A locale change fired during loading
		// reaches checkHistoryLogLocale() while the model is still null, and is ignored there.
		config.serviceUI.locale.addListener(listener,
				ServiceUIConfig.Events.LocaleModifiedEvent.class);

		config.load();

		boolean configChanged = false;
		AuthorityLocation authority = getConfig().servicePeer.authority.getValue();
		/**
		 * If the authority is missing, convert the old "central" config value into it.
		 */
		if (authority == null || !LangUtils.hasValue(authority.getAddress())) {
			if (authority == null) {
				authority = new AuthorityLocation();
				config.servicePeer.authority.setValue(authority);
				configChanged = true;
			}

			Computer cpc = getConfig().servicePeer.central.getValue();
			if (cpc != null) {
				authority.setAddress(cpc.getFullAddress());
				log.info("Converting old 'central' config to 'authority'. authority=" + authority
						+ ", cpc=" + cpc);
				config.servicePeer.central.setValue(null);
				configChanged = true;
			}
		}
		assert authority != null;

		// check the username, which is likely to be stored in the CP_USER_NAME env variable.
		boolean missingParam = config.servicePeer.authority.getValue().isMissingParam();
		// The user name is looked up in this order: program argument, system property, environment
		// variable. The first non-empty value wins and is trimmed.
		if (missingParam) {
			String username = programArguments.getOptional("CP_USER_NAME");
			if (!LangUtils.hasValue(username)) {
				// check for a system property
				username = SystemProperties.getOptional("CP_USER_NAME");
				if (!LangUtils.hasValue(username)) {
					// Check the env directly
					username = System.getenv("CP_USER_NAME");
				}
			}
			if (LangUtils.hasValue(username)) {
				username = username.trim();
				if (config.servicePeer.authority.getValue().useMachineUsername(username)) {
					configChanged = true;
				}
				log.info("SET config.servicePeer.authority.username to " + username);
			}
		}

		// check the user's home, which is likely to be stored in the CP_USER_HOME env variable.
		String userhome = config.userHome.getValue();
		// A user home already in the config is never replaced. The lookup order is the same as for
		// the user name.
		if (!LangUtils.hasValue(userhome)) {
			// check for a program argument value
			userhome = programArguments.getOptional("CP_USER_HOME");
			if (!LangUtils.hasValue(userhome)) {
				// check for a system property
				userhome = SystemProperties.getOptional("CP_USER_HOME");
				if (!LangUtils.hasValue(userhome)) {
					// Check the env directly
					userhome = System.getenv("CP_USER_HOME");
				}
			}
			if (LangUtils.hasValue(userhome)) {
				if (storeUserHome(userhome)) {
					configChanged = true;
				}
			}
		}

		// Without an authority address, don't hide the address
		if (!LangUtils.hasValue(authority.getAddress())) {
			authority.setHideAddress(false);
			configChanged = true;
		}

		// Every change above is collected into a single save.
		if (configChanged) {
			config.save();
		}

		// Mark a channel partner install with an indicator file in the conf folder
		boolean channelPartner = getConfig().channelPartner.getValue();
		if (channelPartner) {
			// The indicator file is only created here, never removed. Turning channelPartner off
			// later leaves it in place.
			File file = new File(config.getConfPath() + "/" + CHANNEL_PARTNER_INDICATOR_FILENAME);
			if (!file.exists()) {
				file.createNewFile();
			}
		}
	}

	/**
	 * Stores a user home only when the config has none and the argument is non-empty. Returns true
	 * when a value was stored.
	 */
	public boolean storeUserHome(String newUserHome) {
		boolean needsUserHome = !LangUtils.hasValue(config.userHome.getValue());
		if (needsUserHome && LangUtils.hasValue(newUserHome)) {
			log.info("SET config.userHome to " + newUserHome);
			config.userHome.setValue(newUserHome.trim());

			// make sure our userhome is valid, if not, put unknown
			String configUserHome = config.userHome.getValue();
			boolean valid = new File(configUserHome).exists();
			// A path that does not exist is stored as the literal "Unknown", not as the given
			// path.
			if (!valid) {
				log.warning("User home does not exist, setting as Unknown!  userHome=" + configUserHome);
				log.info("SET config.userHome to Unknown");
				config.userHome.setValue("Unknown");
			}

			// without a user, we have no set of paths configured, and there may be no pathset
			PathSet backupPaths = config.serviceBackup.backup.backupPaths.pathSet.getValue();
			// A default backup path is added only when the set has no top-level paths and is not
			// marked cleared. A cleared set stays empty.
			boolean needsDefaultPath = backupPaths.getTopLevelPaths().size() == 0
					&& !backupPaths.isCleared();
			if (needsDefaultPath) {
				// The home folder becomes the default path only when it exists. Otherwise the set
				// is marked cleared, so this branch is not taken again.
				if (valid) {
					log.info("No default backup path, using " + configUserHome);
					// we can get away with making a default of home
					config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(configUserHome,
							true));
				}
				else {
					log.info("Unknown user home, setting backup paths as cleared.");
					config.serviceBackup.backup.backupPaths.pathSet.getValue().setCleared(true);
				}
				// The backup controller is still null when this runs from loadConfig() during
				// start(). The paths manager is notified only once the controller exists.
				if (getBackupController() != null) {
					getBackupController().getBackupPathsManager().backupPathsChanged();
				}
			}

			return true;
		}
		return false;
	}

	public void handleEvent(ServiceUIConfig.Events.LocaleModifiedEvent event) {
		checkLocale(true);
	}

	/**
	 * If the config specifies a locale, then set it for the service. If not, use the locale
	 * provided by the JVM.
	 */
	private void checkLocale(boolean reinitHistory) {
		// If there is a config setting, override with it.
		if (LangUtils.hasValue(config.serviceUI.locale.getValue())) {
			final Locale confLocale = config.serviceUI.getLocale();
			final Locale currentLocale = Locale.getDefault();
			// Text resources and history bundles are reloaded only when the locale actually
			// changes.
			if (!currentLocale.equals(confLocale)) {
				log.config("Locale changed to " + confLocale.getDisplayName(Locale.ENGLISH));
				Locale.setDefault(confLocale);
				CPText.clearInstance();
				Text.setInstance(CPText.getTextInstance());
				checkHistoryLogLocale(reinitHistory);
				HistoryLogger.reinitBundle();
			}
		}

		// If there is no config setting, ensure we have the machine default.
		else {
			final Locale currentLocale = Locale.getDefault();
			if (!currentLocale.equals(machineDefaultLocale)) {
				log.config("Locale changed to " + machineDefaultLocale.getDisplayName(Locale.ENGLISH));
				Locale.setDefault(machineDefaultLocale);
				CPText.clearInstance();
				Text.setInstance(CPText.getTextInstance());
				checkHistoryLogLocale(reinitHistory);
				HistoryLogger.reinitBundle();
			}
		}
	}

	/**
	 * An instance initializer that runs when the service is constructed, before any config locale
	 * is applied. It keeps the JVM's own default so that clearing the config setting can restore
	 * it.
	 */
	private final Locale machineDefaultLocale = Locale.getDefault();

	/**
	 * If a history log exists and is of different locale, delete the old history log.
	 */
	private void checkHistoryLogLocale(boolean reinitHistory) {
		// Is model loaded yet? If not, delay check till later.
		if (model == null) {
			return;
		}

		// - a locale is missing, store the current one
		final Locale conf = config.serviceUI.getLocale();
		final Locale history = model.getHistoryLocale();
		// When either locale is missing, the current config locale is recorded (possibly null) and
		// the history is kept.
		if (history == null || conf == null) {
			model.setHistoryLocale(conf);
			model.save();
		}
		// - different locales, delete current and move on
		else if (!conf.equals(history)) {
			log.info("Deleting history files since the locale has changed from " + history + " to "
					+ conf);
			String pattern = config.historyLog.getPattern();
			File historyFile = HistoryLogger.getFile(pattern);
			boolean deleted = FileUtility.deleteAll(historyFile);
			if (deleted) {
				log.info("Deleted history file, " + historyFile);
			}
			model.setHistoryLocale(conf);
			model.save();
			// During startup the logger is initialised later by start(). Only a locale change at
			// runtime restarts it here.
			if (reinitHistory) {
				try {
					HistoryLogger.init(config.historyLog.getValue());
					HistoryLogger.info(this.getClass().getSimpleName() + ".started");
				}
				catch (IOException e) {
					log.log(Level.WARNING, "Unable to reinit history logger. " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Copy any resources, config or otherwise, from the custom folder .Custom/ and then delete it.
	 * 
	 * .Custom/  -- maps to the working directory
	 * .Custom/skin/  -- maps to skin/custom/
	 * .Custom/lang/  -- maps to lang/custom/
	 *
	 */
	private void copyCustom(boolean waitForCustom) {
		// Relative to the working directory. See Custom for how each subfolder is mapped.
		File customDir = new File(Custom.SRC_DIR);

		if (waitForCustom) {
			SystemOut.info(getClass(), "copyCustom", "Waiting for custom skin to appear in "
					+ customDir);
			try {
				Stopwatch sw = new Stopwatch();
				long maxWait = 10 * 1000; // ms
				// Polls every 250 ms for up to 10 000 ms. When the time runs out, the copy below
				// is simply skipped if the folder is still absent.
				while (!customDir.exists() && (sw.getElapsed() < maxWait)) {
					Thread.sleep(250);
				}
				SystemOut.info(getClass(), "copyCustom", "Waited " + Formatter.getDurationString(sw.getElapsed()) + " for custom skin to appear in " + customDir);
			}
			catch (InterruptedException e) {
				SystemOut.info(getClass(), "copyCustom", "InterruptedException while waiting for custom skin to appear in "
						+ customDir);
			}
		}
		else {
			SystemOut.info(getClass(), "copyCustom", "NOT waiting for custom skin to appear in "
					+ customDir);
		}

		try {
			if (customDir.exists() && customDir.isDirectory()) {
				SystemOut.info(getClass(), "copyCustom", "Copying custom skin from " + customDir);
				SystemOut.info(getClass(), "copyCustom", "Waiting 2s...");
				Thread.sleep(2000);
				// Skin and lang are handled first, and each deletes its own source folder. The
				// generic copy that follows therefore never places those files under the working
				// directory's skin/ or lang/.
				copyCustomSkin();
				copyCustomLang();

				copyCustom(customDir);

				// The mark file records that a custom folder was applied.
				new File(Custom.MARK).createNewFile();

				SystemOut.info(getClass(), "copyCustom", "Delete " + customDir);
				FileUtility.deleteAll(customDir);

				SystemOut.info(getClass(), "copyCustom", "DONE copying custom.");
			}
			else {
				SystemOut.info(getClass(), "copyCustom", "No custom skin to copy from " + customDir);
			}
		}
		catch (Throwable e) {
			String msg = "Exception copying custom config - " + e;
			SystemOut.log(Level.WARNING, getClass(), "copyCustom", msg);
			e.printStackTrace();
		}
	}

	private void copyCustomSkin() throws Exception {
		File srcSkinDir = new File(Custom.SRC_SKIN_DIR);
		if (srcSkinDir.exists() && srcSkinDir.isDirectory()) {
			SystemOut.info(getClass(), "copyCustom", "Custom src skin dir found: " + srcSkinDir);
			// Only plain files directly inside the skin folder are copied. Subfolders are dropped
			// with the source folder.
			File[] files = srcSkinDir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					if (file.isFile()) {
						String to = Custom.SKIN_CUSTOM_DIR + file.getName();
						SystemOut.info(getClass(), "copyCustom", "Copying custom skin " + file
								+ " to " + to);
						FileUtility.copyFile(file, new File(to));
					}
				}
			}

			FileUtility.deleteAll(srcSkinDir);
		}
	}

	private void copyCustomLang() throws Exception {
		File srcLangDir = new File(Custom.SRC_LANG_DIR);
		if (srcLangDir.exists() && srcLangDir.isDirectory()) {
			SystemOut.info(getClass(), "copyCustom", "Custom src lang dir found: " + srcLangDir);
			File[] files = srcLangDir.listFiles();
			if (files != null && files.length > 0) {
				new File(Custom.LANG_CUSTOM_DIR).mkdir();
				for (File file : files) {
					if (file.isFile()) {
						String to = Custom.LANG_CUSTOM_DIR + file.getName();
						File orig = new File("lang/" + file.getName());
						// When a default lang file of the same name exists, only the differing
						// keys are written. Otherwise the whole file is copied.
						if (orig.exists()) {
							Properties pruned = pruneLang(orig, file);
							FileOutputStream out = new FileOutputStream(to);
							try {
								pruned.store(out, "This file contains the differences only.  Pruned and written on " + new Date(System.currentTimeMillis()));
							}
							finally {
								out.close();
							}
						}
						else {
							SystemOut.info(getClass(), "copyCustom", "Copying custom lang " + file
									+ " to " + to);
							FileUtility.copyFile(file, new File(to));
						}
					}
				}
			}

			FileUtility.deleteAll(srcLangDir);
		}
	}

	/**
	 * The custom lang file may have properties that exactly match the default lang file values.
	 * To reduce the size of the custom file we prune out any keys whose value exactly matches the
	 * value in the original default file.
	 * 
	 * @return the custom properties without the identical keys
	 */
	private Properties pruneLang(File orig, File custom) throws Exception {
		Properties origProps = new Properties();
		Properties customProps = new Properties();

		FileInputStream in = new FileInputStream(orig);
		try {
			origProps.load(in);
		}
		finally {
			in.close();
		}

		in = new FileInputStream(custom);
		try {
			customProps.load(in);
		}
		finally {
			in.close();
		}

		for (Iterator iterator = customProps.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String value = customProps.getProperty(key);
			String origValue = origProps.getProperty(key);
			if (origValue != null && origValue.equals(value)) {
				SystemOut.fine(getClass(), "pruneLang", "Pruning identical custom lang key=" + key
						+ ", custom file=" + custom.getName());
				iterator.remove();
			}
		}

		return customProps;
	}

	private void copyCustom(File parent) throws Exception {
		File[] files = parent.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					copyCustom(file);
				}
				else {
					// The target is the absolute path with every ".Custom/" removed, e.g.
					// /app/.Custom/conf/x.xml becomes /app/conf/x.xml. The pattern is a regular
					// expression, so its leading dot matches any character.
					String to = FileUtility.fixSeparators(file.getAbsolutePath()).replaceAll(
							Custom.SRC_DIR, "");
					SystemOut.info(getClass(), "copyCustom", "Copying custom " + file + " to " + to);
					FileUtility.copyFile(file, new File(to));
				}
			}
		}
	}

	private void loadLibraries() throws Exception {

		log.log(Level.INFO, "**** LOAD LIBRARIES ****");

		String libraryPath;
		if (SystemProperties.isDevEnvSpecified()) {
			libraryPath = "../com.jniwrapper.jniwrap/bin,../net.contentobjects.jnotify/bin,../jtux/bin,../idletime/bin";
			log.info("DEV LIBRARY PATH: " + libraryPath);
		}
		else {
			libraryPath = getConfig().libraryPath.getValue();
		}

		if (libraryPath != null) {
			// A comma-separated list. Each entry is registered with both the JNIWrapper loader and
			// java.library.path, so either loading route finds the native libraries.
			String[] paths = libraryPath.split(",");
			for (String path : paths) {
				log.info("Adding library path: " + path);
				DefaultLibraryLoader.getInstance().addPath(path);
				LibPathHacker.addDir(path);
			}
			log.info("java.library.path=" + System.getProperty("java.library.path"));
		}

		logIds();

		if (SystemProperties.isOs(Os.Macintosh)) {
			log.info("lastActivityTime: "
				+ new Date(new UserActivityDriver().getLastActivityTimeInMs()));
		}
	}

	public void logIds() {
		if (SystemProperties.isOs(Os.Macintosh)
			|| SystemProperties.isOs(Os.Linux)
			|| SystemProperties.isOs(Os.Solaris)) {
			log.info("uid: " + PosixProcessCommands.getuid());
			log.info("gid: " + PosixProcessCommands.getgid());
			log.info("pid: " + PosixProcessCommands.getpid());

			// The current and maximum open-file limits for this process.
			UProcess.s_rlimit rlimit = PosixProcessCommands.getOpenFilesLimit();
			log.info("open files: " + "cur=" + rlimit.rlim_cur
				+ ", max=" + rlimit.rlim_max);
		}
		if (SystemProperties.isOs(Os.Windows)) {
			log.info("pid: " + ProcessUtil.getProcessID());
		}
	}

	/**
	 * Checks config for the last known version and the last upgraded to version. Used to determine
	 * whether an upgrade was done and whether the failed upgrade files should be deleted.
	 * 
	 */
	private void checkUpgrade() {

		try {
			long currentVersion = CPVersion.getVersion();

			Long upgradeVersion = config.servicePeer.upgradeVersion.getValue();
			// A non-zero upgradeVersion that differs from the running version means the last
			// upgrade did not take. Its downloaded files are removed. The marker is cleared either
			// way.
			if (upgradeVersion != null && upgradeVersion > 0) {
				if (upgradeVersion != currentVersion) {
					String msg = "Upgrade failed, cleaning failed upgrades - upgradeVersion="
							+ upgradeVersion + ", currentVersion=" + currentVersion;
					log.log(Level.WARNING, msg, new DebugException(msg, new String[] {
						toString() }));

					downloadMgr.removeUpgrades(currentVersion);
				}

				/**
				 * Clear the upgradeVersion and save the service config.
				 */
				config.servicePeer.upgradeVersion.setValue(null);
				config.save();
			}

			boolean skipUpgrade = false;
			boolean upgrade = false;
			Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();
			// With no recorded version, UpgradeManager runs but no upgrade history is written.
			// With an older one (e.g. 3 against a current 4), the run is logged as an upgrade. An
			// equal or newer version skips UpgradeManager entirely.
			if (lastKnownVersion != null && lastKnownVersion > 0) {
				if (lastKnownVersion < currentVersion) {
					upgrade = true;
				}
				else {
					skipUpgrade = true;
				}
			}

			if (!skipUpgrade) {
				config.servicePeer.lastKnownVersion.setValue(currentVersion);
				config.servicePeer.lastKnownBuildNumber.setValue(new CPVersionService().getBuildNumber());
				config.save();

				if (upgrade) {
					HistoryLogger.info(this.getClass().getSimpleName() + "upgrade.applying",
							CPFormatter.formatVersionNumber(currentVersion));
				}

				UpgradeManager.run(this);

				if (upgrade) {
					HistoryLogger.info(this.getClass().getSimpleName() + "upgrade.complete",
							CPFormatter.formatVersionNumber(currentVersion));
				}
			}
		}
		catch (Throwable e) {
			log.log(Level.SEVERE, "Exception checking for upgrades! " + e, e);
		}

	}

	/**
	 * Load the service model, or create a transient one if model persistence is disabled, and
	 * prepare its social model and alerts.
	 * 
	 */
	private void loadModel() {
		log.entering("BackupService", "loadServiceModel");

		log.log(Level.INFO, "**** LOAD MODEL ****");
		
		// A model is loaded only when none is held yet. Later calls keep the existing instance.
		if (model == null) {
			if (!config.disableModelPersistence.getValue()) {
				model = ServiceModel.load(config);
			} else {
				model = ServiceModel.createTransientModel(config);
			}
		}

		// In a dev environment only, a local license file may be used when we are not already
		// authorized.
		LocalLicenseModel localLicense = null;
		// A local license file is applied only in a dev environment and only when the model is not
		// already authorized.
		if (!model.isAuthorized() && SystemProperties.isDevEnv()) {
			// Check for a license file
			String licenseFilename = config.licenseFile.getValue();
			if (LangUtils.hasValue(licenseFilename)) {
				localLicense = LocalLicenseModel.load(licenseFilename);
				if (localLicense != null && localLicense.isValid()) {
					// Prefer to use the keys we have stored rather than replace them.
					ServiceKeys testKey = ServiceKeys.load(localLicense.getPassword(),
							config.getSecurityKeyLocation());
					if (testKey == null) {
						testKey = localLicense.getServiceKeys();
					}
					model.setKeys(testKey);
					model.setLicense(localLicense.getLicense(), true);
					model.setPassword(localLicense.getPassword());
					model.save();
				}
			}
		}

		// Reset the social model if it is empty.
		if (model.getSocial().isEmpty()) {
			model.getSocial().reset();
		}
		// If not, load the unique id for the current guid.
		else {
			String id = config.servicePeer.identity.getValue();
			String idFile = config.servicePeer.identityFile.getValue();
			ComputerUniqueId.load(model.getSocial().getMyComputer().getGuid(), id, idFile);
		}

		// add novice alerts if they haven't been seen
		boolean save = false;
		// The welcome alerts are added only once. Recording WELCOME in helpNovice prevents them
		// from being added again.
		if (!config.helpNovice.is(HelpNovice.WELCOME)) {
			getModel().getAlerts().addReplace(new HelpWelcomeAlert());

			// only supply personalization alert for non channel partner clients
			if (!config.channelPartner.getValue().booleanValue()) {
				getModel().getAlerts().addReplace(new HelpPersonalizeAlert());
			}

			config.helpNovice.add(HelpNovice.WELCOME);
			save = true;
		}

		// make sure we don't have left over alerts that need to be removed. This can happen if we
		// stop the client while an update is in progress.
		save |= model.getAlerts().remove(DownloadingPatchAlert.GUID);
		save |= model.getAlerts().remove(ApplyingPatchAlert.GUID);

		// Save them if necessary
		if (save) {
			getModel().save();
			getConfig().save();
		}

		log.config("GUID is " + model.getSocial().getMyComputer().getGuid());
		if (model.isAuthorized()) {
			log.config("AUTHORIZED!");
			
			model.log();
		} else {
			log.config("NOT AUTHORIZED " + (model.isAuthenticated() ? " but authenticated" : ""));
			
			model.log();
		}
		
	}

	/**
	 * Get the Computer from the model that currently represents CPC.
	 */
	public Computer getCPC() {
		Computer cpc = model.getSocial().getCPC();
		return cpc;
	}

	private void readLoggingConfiguration() throws IOException {
		log.entering("BackupService", "readLoggingConfiguration");

		// Set up the default properties, loading our service specific config
		// then the custom (override) log file.
		Properties logProps = new Properties();
		// Loaded in order, so keys in the custom file replace the defaults. The custom file may be
		// absent.
		PropertiesUtil.load(DEFAULT_LOG_PROPERTIES_FILENAME, logProps);
		PropertiesUtil.load(config.logPropertiesFile.getValue(), logProps, false);

		// We have to put these properties back in as a BufferedStream so
		// that we can read it with the LogManager.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		logProps.store(out, null);
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));

		// Now put this new set of properties in as the override.
		LogManager.getLogManager().readConfiguration(in);

		// Get our configured main service FileHandler params.
		FileHandlerParams appLog = config.serviceLog.getValue();
		if (appLog != null) {
			// If we don't have a pattern from the config, find one in the props.
			String pattern = appLog.getPattern();
			if (!LangUtils.hasValue(pattern)) {
				pattern = logProps.getProperty("java.util.logging.FileHandler.pattern");
			}

			// fix up the pattern and ensure it can be written...
			if (LangUtils.hasValue(pattern)) {
				// The pattern is made absolute and its folder created before the FileHandler opens
				// it.
				config.serviceLog.setPattern(new File(pattern).getAbsolutePath());
				FileUtility.ensurePath(pattern);
			}

			// Now, with the actual pattern, we can set up our FileHandler
			final FileHandler fileHandler = new FileHandler(appLog.getPattern(), appLog.getLimit(),
					appLog.getCount(), appLog.isAppend());
			fileHandler.setFormatter(new Format42());
			fileHandler.setLevel(appLog.getLevel());
			Logger.getLogger("").addHandler(fileHandler);
		}

		long errorInterval = config.serviceErrorInterval.getValue();
		// This handler is added to the root logger on top of any configured handlers.
		Logger.getLogger("").addHandler(new CPCLogHandler(this, errorInterval));

		// setup our history file
		FileHandlerParams historyLog = config.historyLog.getValue();
		if (historyLog != null && LangUtils.hasValue(historyLog.getPattern())) {
			config.historyLog.setPattern(new File(historyLog.getPattern()).getAbsolutePath());
			FileUtility.ensurePath(historyLog.getPattern());
		}
	}

	public void cleanup() {
		SystemOut.info(LorbeTecService.class, "cleanup", "Stopping LorbeTec Service...");

		// close & save the model before anything else
		if (model != null) {
			model.close();

			if (!cleanAndExit) {
				model.save();
			}
		}

		// Each part is stopped only if start() got far enough to create it.
		if (jetty != null) {
			try {
				jetty.stop();
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Unable to stop the UI's HTTPS API, " + e, e);
			}
		}
		if (ui != null) {
			ui.stop();
		}
		if (peer != null) {
			peer.stop();
		}
		if (backup != null) {
			backup.tearDown();
		}
		if (downloadMgr != null) {
			downloadMgr.stop();
		}
		if (clientServices != null) {
			ServiceModule.stop(clientServices);
		}

		// Shutdown the PeerFactory
		PeerFactory.getInstance().stop();

		// Shutdown the SystemWatcher
		SystemWatcher.stop();
		SystemOut.info(LorbeTecService.class, "cleanup", "LorbeTec Service stopped");
	}

	public UIController getUI() {
		return ui;
	}

	public TargetBackupManager getBackup() {
		return backup;
	}

	public BackupController getBackupController() {
		return backup;
	}

	public PeerController getPeer() {
		return peer;
	}

	public ServiceConfig getConfig() {
		return config;
	}

	public void persist() {
		getConfig().save(false);
	}

	public IClientRuntimeService getRuntime() {
		return clientServices == null ? null : clientServices.getRuntime();
	}

	public DownloadManager getDownloadManager() {
		return downloadMgr;
	}

	public static boolean hasStopped() {
		return stopped;
	}

	public ServiceModel getModel() {
		return model;
	}

	public HttpTokenAuthorizer getHttpTokenAuthorizer() {
		return httpTokenAuthorizer;
	}

	public Computer getMyComputer() {
		return getModel().getSocial().getMyComputer();
	}

	protected void showUsage() {
		System.out.println("Usage: java " + getClass() + " <properties config file>");
	}

	/**
	 * @param args
	 *            Program arguments, see showUsage.
	 */
	public static void main(String[] args) {
		// Successful DNS lookups are cached for 300 s.
		System.setProperty("networkaddress.cache.ttl", "300");
		System.setProperty("file.encoding", "UTF-8");

		// Use the internal XML document builder factory.
		XmlTool.useInternalDocumentBuilderFactory();

		service = new LorbeTecService();
		service.start(args);
		// stop() may already have run during start(), for example when a patch is applied or a
		// system check fails. In that case nothing would wake the monitor, so main returns without
		// waiting.
		if (!stopped) {
			synchronized (MAIN_MONITOR) {
				try {
					// Woken by the shutdown hook (non-Windows) or by exit() (Windows) after
					// cleanup has finished.
					MAIN_MONITOR.wait();
				}
				catch (InterruptedException e) {
					log.info("  Interrupted"); 
					// Clears the interrupt flag so the remaining exit path runs uninterrupted.
					Thread.interrupted();
				}
			}
		}
		else {
			SystemOut.info(LorbeTecService.class,"main", "Already stopped, don't wait.");
		}
		SystemOut.fine(LorbeTecService.class, "main", "Exiting main()...");
	}

	public static void stop() {
		// Setting the flag first lets main() skip waiting when stop() is called during start().
		stopped = true;
		exit(false);
	}

	/**
	 * Ends the service. Outside Windows, System.exit runs the shutdown hook added in start(), and
	 * that hook does the cleanup. On Windows no hook exists, so cleanup runs here on the calling
	 * thread. A daemon watchdog halts the JVM if cleanup takes longer than 8 s.
	 */
	public static void exit(boolean printStack) {
		if (printStack) {
			ThreadUtils.logThreadsAndStackTraces();
		}
		HistoryLogger.info(LorbeTecService.class.getSimpleName() + ".stopped");

		SystemOut.info(LorbeTecService.class, "exit", "*****  STOPPING  *****");

		// Outside Windows, System.exit runs the shutdown hook added in start(). On Windows we
		// clean up here and force a halt afterwards.
		if (!SystemProperties.isOs(Os.Windows)) {
			SystemOut.fine(LorbeTecService.class, "exit", "Calling System.exit(0)");
			System.exit(0);
		}
		else {
			// Halt the JVM after a delay in case cleanup doesn't finish
			new WindowsShutdownThread().start();

			service.cleanup();

			synchronized (MAIN_MONITOR) {
				SystemOut.fine(LorbeTecService.class, "exit", "Notify main of shutdown.");
				MAIN_MONITOR.notifyAll();
			}
		}
	}

	/**
	 * Run the OS specific restart script from the bin folder.
	 * 
	 */
	public void restart() {
		try {
			String path = "bin";
			if (SystemProperties.isOs(Os.Windows)) {
				// On Windows, restart.bat runs from the bin folder in the background. Its output
				// goes to a log file named with the current time in milliseconds.
				String cmd = "cmd /c start /b restart.bat > restart_" + System.currentTimeMillis()
					+ ".log";
				log.info("RESTART COMMAND = " + cmd);
				com.jniwrapper.win32.process.Process p = ProcessUtil.execute(cmd, false, path);
				p.close();
				log.info("After executing restart command");
			}
			else {
				File dir = new File(path);

				String script;
				if (SystemProperties.isOs(Os.Macintosh)) {
					script = "restart.sh";
				}
				else if (SystemProperties.isOs(Os.Linux)) {
					script = "restartLinux.sh";
				}
				else if (SystemProperties.isOs(Os.Solaris)) {
					script = "restart_solaris.sh";
				}
				else {
					// Caught below, so an unsupported OS only logs the failure.
					throw new DebugRuntimeException("UNSUPPORTED OS!");
				}

				String cmd = FileUtility.fixSeparators(dir.getAbsolutePath()) + "/" + script;
				log.info("Issuing restart command " + cmd);
				ProcessBuilder pb = new ProcessBuilder(cmd);
				pb.directory(dir.getAbsoluteFile());
				pb.start();
			}
		}
		catch (Throwable e) {
			log.log(Level.SEVERE, "Exception trying to run restart command!", e);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append("myComputer=").append(getModel().getSocial().getMyComputer());
		if (startArgs == null) {
			buffer.append(", startArgs=").append("null");
		}
		else {
			buffer.append(", startArgs=").append(Arrays.asList(startArgs).toString());
		}
		buffer.append(", peer=").append(peer);
		buffer.append(", backup=").append(backup);
		buffer.append(", ui=").append(ui);
		buffer.append(", config=").append(config);
		buffer.append(" ]");
		return buffer.toString();
	}

	/**
	 * Get a computer from the model by its id.
	 * 
	 * @return Computer
	 */
	public Computer getComputer(long guid) {
		return getModel().getSocial().getComputer(guid);
	}

	/**
	 * Get a user from the model by its id.
	 * 
	 * @return User
	 */
	public User getUser(int id) {
		return getModel().getSocial().getUser(id);
	}

	/**
	 * Return the application's code.
	 */
	public String getAppCode() {
		return APP_CODE;
	}

	/**
	 * De-authorize this service by tearing down the backup layer, de-authorizing the model and the
	 * peers, deleting the model, security key and config files and reloading the model.
	 */
	public void deauthorize() {
		if (getModel().isAuthenticated()) {
			log.log(Level.WARNING, "DEAUTHORIZE");
		}

		// Keep the last authorized time across the clean up.
		long lastAuth = getModel().getAppState().getLastAuthorizedTime();

		backup.tearDown();

		getModel().deauthorize();

		peer.deauthorize();

		if (clientServices != null) {
			clientServices.deauthorize();
		}
		Authorizer.getLatch(true);

		cleanALL();

		loadModel();

		// Restore the last authorized time.
		getModel().getAppState().setLastAuthorizedTime(lastAuth);

		getUI().sendComputerLicense(false);
	}

	/**
	 * Authorize this computer. Set keys, store this computer's identity and change the license.
	 */
	public void authorize(int myUserId, CPLicense lic, SecurityKey loginKey,
			SecurityKey backupKey1, SecurityKey backupKey2, boolean privateDataPassword,
			String password, boolean userManuallyEnteredPassword) {
		log.entering("BackupService", "authorize",
				new Object[] { "myUserId=" + myUserId, lic, loginKey, backupKey1, backupKey2,
					"password=****", userManuallyEnteredPassword });

		log.info("AUTHORIZE with CPC - " + lic);

		// The user must have already been added to the model.
		User myUser = getModel().getSocial().getUser(myUserId);
		// These checks run only when assertions are enabled.
		assert myUser != null : "Should have already added the user to the model.";

		assert loginKey != null : "We must have a login key before we authorize.";
		assert backupKey2 != null : "We must have a backup key before we authorize.";

		final ServiceKeys keys = getModel().getKeys();

		// Save any keys that we might need. This may not involve any changes.
		boolean changed = keys.setLogin(loginKey);
		changed |= keys.setBackupKey1(backupKey1);
		changed |= keys.setBackupKey2(backupKey2, privateDataPassword);
		model.saveKeys();

		// If the keys changed, then setup the backup keys.
		if (changed && keys.isBackupKeys()) {
			getBackup().setPrivateKeys(keys.getBackupKey1().getKey(SecurityKey.KEY1_PASSWORD), keys.getBackupKey2().getBytes());
		}

		// Persist this computer's identity.
		if (!getConfig().disableModelPersistence.getValue()) {
			User user = getModel().getSocial().getMyUser();
			Computer computer = getModel().getSocial().getMyComputer();
			final String idFile = config.servicePeer.identityFile.getValue();
			ComputerUniqueId.save(computer.getGuid(), user.getEmail(), user.getOrgName(), idFile);
		}

		getModel().getAppState().setLastAuthorizedTime(Time.getNowInMillis());

		changeLicense(lic, password, userManuallyEnteredPassword);

		if (clientServices != null) {
			clientServices.authorize();
		}
		Authorizer.authorized();

		// Email may have been changed, notify the UI
		getModel().getSocial().notifyObservers();
	}

	/**
	 * Permanently delete the service model, the security keys, the client runtime's identity and
	 * the config file and remove the start menu shortcut.
	 */
	public void cleanALL() {
		// Deletes the model, the security keys, the identity and the config file, then removes the
		// startup shortcut. Failures are logged and do not stop the remaining deletions.
		deleteFile(config.getServiceModelLocation());
		deleteFile(config.getSecurityKeyLocation());
		// the client runtime's identity goes with the model: the next start writes it again with
		// the model's GUID
		deleteFile(CpsFolders.getCommonData() + "/" + IdentityInfo.FILENAME);
		deleteFile(config.getConfigXmlFile());
		configureStartMenu(false);
	}

	public void deleteFile(String filename) {
		deleteFile(new File(filename));
	}

	public void deleteFile(File file) {
		boolean deleted = false;
		try {
			// An exception counts as a failed delete.
			deleted = FileUtility.deleteAll(file);
		}
		catch (Exception e) {
			log.log(Level.WARNING, "" + e.getMessage(), e);
		}

		if (deleted) {
			log.info("DELETED file=" + file);
			System.out.println("DELETED file=" + file);
		}
		else {
			log.warning("FAILED to delete file=" + file);
			System.out.println("FAILED to delete file=" + file);
		}
	}

	/**
	 * Update the user with a new license.
	 */
	public void changeLicense(CPLicense lic, String password, boolean userManuallyEnteredPassword) {
		log.entering("LorbeTecService", "changeLicense", lic);

		boolean updatedConfigPassword = false;

		// We save the password into the config only if auto login is enabled.
		final ServiceUIConfig uiConfig = config.serviceUI;
		// If the user entered the password, store it when it differs from the config.
		if (userManuallyEnteredPassword) {
			if (uiConfig.autoLogin.getValue()
					&& !LangUtils.equals(password, (Comparable) uiConfig.autoLoginPasswordHash.getValue())) {
				uiConfig.autoLoginPasswordHash.setValue(password);
				// SAVE just the config
				saveConfig();
				updatedConfigPassword = true;
			}
		}
		// Otherwise only store it when the stored auto login password is valid.
		else {
			final boolean autoLogin = validateAutoLogin();
			if (autoLogin && !LangUtils.equals(password, (Comparable) uiConfig.autoLoginPasswordHash.getValue())) {
				uiConfig.autoLoginPasswordHash.setValue(password);
				// SAVE just the config
				saveConfig();
				updatedConfigPassword = true;
			}
		}

		getModel().setLicense(lic, false);
		getModel().setPassword(password);
		getModel().save();

		// A backup layer that is not yet set up is set up once backup keys exist. Otherwise it is
		// told about the new license.
		if (!backup.isSetUp() && getModel().getKeys().isBackupKeys()) {
			backup.setUp();
		}
		else {
			// License could have changed
			backup.licenseChanged();
		}

		// Remove the old license expired and free trial alerts and update the missing data
		// password alert
		boolean alertsChanged = false;
		final AlertModel alerts = getModel().getAlerts();
		alertsChanged |= alerts.remove(LicenseExpiredAlert.GUID);
		alertsChanged |= alerts.removeType(FreeTrialAlert.class);

		// Without the first backup key but with a private data password, the missing password
		// alert is shown. In every other case it is removed.
		if (getModel().getKeys().getBackupKey1() == null
				&& getModel().getKeys().isPrivateDataPassword()) {
			alertsChanged |= alerts.add(new MissingDataPassword());
		}
		else {
			alertsChanged |= alerts.remove(MissingDataPassword.GUID);
		}

		// Persist the model to file.
		getModel().save();

		getUI().sendComputerLicense(updatedConfigPassword);

		// Observers are notified only when an alert was added or removed.
		if (alertsChanged) {
			alerts.notifyObservers();
		}
	}

	/**
	 * Check that auto login is enabled and that the stored auto login password matches the
	 * password in the model.
	 * 
	 * @return true if auto login is enabled and its stored password matches
	 */
	private boolean validateAutoLogin() {

		// Returns false when auto login is off or no stored password exists.
		final boolean autoLogin = getConfig().serviceUI.autoLogin.getValue();
		if (autoLogin) {
			final String autoLoginPasswordHash = getConfig().serviceUI.autoLoginPasswordHash.getValue();
			if (LangUtils.hasValue(autoLoginPasswordHash)) {
				final boolean match = getModel().isPasswordMatch(autoLoginPasswordHash);
				return match;
			}
		}

		return false;
	}

	/**
	 * Delegate command running to internal command controller.
	 * 
	 * @param flat
	 */
	public void runCommand(String flat) {
		command.runAll(flat);
	}

	/**
	 * Add or remove the CPT shortcut in the Windows startup folder.
	 * 
	 * @param includeCPT
	 *            true to add the shortcut, false to remove it
	 */
	public void configureStartMenu(boolean includeCPT) {
		try {
			if (SystemProperties.isOs(Os.Windows)) {
				log.info("Deleting LorbeTec shortcut from Start Menu.");

				// Find the startup directory
				String startUpFilename = RegistryEditor
						.getLocalMachine()
						.getValue(
								"Software/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders", "Common Startup");
				if (log.isLoggable(Level.FINER)) {
					log.finer("startUpFilename=" + startUpFilename);
				}

				File destShortcutFile = new File(startUpFilename + "/" + CPD_SHORTCUT);

				/**
				 * If we are showing CPT and the file doesn't exist, copy it.
				 */
				if (includeCPT) {
					// An existing shortcut is left alone. It is copied from conf/ only when
					// absent.
					if (!destShortcutFile.exists()) {
						// Copy the shortcut from the conf/ folder into the startup dir
						try {
							String srcShortcutFilename = "conf/" + CPD_SHORTCUT;
							log.info("Copy '" + srcShortcutFilename + "' to '" + destShortcutFile
									+ "'");
							File srcShortcutFile = new File(srcShortcutFilename);
							if (srcShortcutFile.exists() && srcShortcutFile.canRead()) {
								FileUtility.copyFile(srcShortcutFile, destShortcutFile);
							}
							else {
								log.log(Level.WARNING, "Unable to create shortcut, missing source shortcut. "
										+ srcShortcutFilename);
							}
						}
						catch (IOException e) {
							log.log(Level.WARNING, "Unable to create shortcut in Start Menu. "
									+ e.getMessage(), e);
						}
					}
				}
				// Else just delete the destFile
				else {
					if (destShortcutFile.exists()) {
						boolean deleted = destShortcutFile.delete();
						if (deleted) {
							log.info("Deleted '" + destShortcutFile + "'.");
						}
						else {
							log.log(Level.WARNING, "Unable to delete shortcut from Start Menu. Delete failed.");
						}
					}
				}
			}
			else {
				// On other systems this method does nothing.
				log.log(Level.FINER, "NOT IMPLEMENTED - configure show or hide CPT");
			}
		}
		catch (Throwable e) {
			log.log(Level.SEVERE, "Exception configuring start menu! " + e, e);
		}
	}

	/**
	 * Connect to CPC, if we aren't already, and send it the named log file from the service log
	 * folder.
	 * 
	 * @param logName
	 *            The name of the log.
	 * @return false if the log wasn't sent
	 */
	public boolean sendLogCopy(String logName) {
		PeerController pc = getPeer();
		// Connects to CPC first. The peer is null when no CPC connection can exist.
		pc.connectCPC(true);

		RemotePeer cpc = pc.getCPC();
		if (cpc == null) {
			log.warning("Unable to send log file, CPC peer doesn't exist yet. Likely because we are deauthorized.");
			return false;
		}

		CPCLogCopier copier = new CPCLogCopier();
		String serviceLog = getConfig().serviceLog.getPattern();
		File tmp = new File(serviceLog);
		File logDir = new File(tmp.getParent() + "");
		File logFile = new File(tmp.getParent() + "/" + logName);
		// Rejects names that resolve outside the log folder, e.g. "../conf/x".
		if (!isInsideFolder(logDir, logFile)) {
			log.warning("Log file is not in the log folder " + logFile);
			return false;
		}
		if (logFile.exists()) {
			return copier.sendCopy(cpc, logFile);
		}

		log.info("Log file doesn't exist " + logFile);
		return false;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			// The trailing separator stops a sibling such as /logs2/x from matching the folder
			// /logs.
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Add a downloading alert and start downloading the given patch files from CPC.
	 */

	public void downloadPatches(Collection<CPCVersionResponseMessage2.PatchFile> patchFiles) {
		// create an alert
		getModel().getAlerts().addReplace(new DownloadingPatchAlert());
		getModel().save();
		getModel().getAlerts().notifyObservers();

		downloadMgr.start(patchFiles, getPeer().getCPCLocation());
	}

	/**
	 * This service's GUID.
	 */
	public long getGuid() {
		try {
			return getMyComputer().getGuid();
		}
		catch (Throwable e) {
			// ignore.
		}
		// Returns -1 when no computer is available yet.
		return -1;
	}

	/**
	 * Callback from the DownloadManager indicating that the necessary upgrade files have been
	 * downloaded. We have to remove the alert and may have to run patches.
	 */
	public void filesDownloaded() {
		boolean removed = getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
		if (removed) {
			getModel().save();
			getModel().getAlerts().notifyObservers();
		}

		// A patch that must be applied stops the service.
		if (PatchManager.run(this, false)) {
			log.info("Stopping to run a patch.");
			stop();
		}
	}

	/**
	 * Stop the peer and backup layers, give this computer the given (or a new) guid, save the
	 * model and start the backup and peer layers again.
	 */
	public void setupNewIdentity(Long guid) {
		peer.stop();
		backup.tearDown();

		Computer oldComputer = model.getSocial().getMyComputer();

		ILocation loc = oldComputer;
		if (loc == null) {
			loc = getConfig().getLocation();
		}
		// A supplied positive guid is written to the identity file. Otherwise a new guid is
		// generated.
		if (guid != null && guid > 0) {
			String idFile = config.servicePeer.identityFile.getValue();
			ComputerUniqueId.save(guid, null, null, idFile);
		}
		else {
			guid = ComputerUniqueId.getNewGuid();
		}
		log.info("CHANGE COMPUTER IDENTITY to " + guid);
		if (clientServices != null) {
			clientServices.getInstance(IdentityInfo.class).changeIdentity(guid, "new identity");
		}

		// Update the computer
		Computer computer = new Computer(guid, loc);
		// The same name and user are carried over from the old computer. The computer's name falls
		// back to the system computer name when empty.
		computer.setSelf(true); // Must always be true for myComputer
		if (oldComputer != null) {
			computer.setName(oldComputer.getName());
			computer.setUserId(oldComputer.getUserId());
		}
		if (!LangUtils.hasValue(computer.getName())) {
			String cn = SystemUtil.getComputerName();
			computer.setName(cn);
		}

		// Save
		model.getSocial().setMyComputer(computer);

		model.getSocial().getMyUser().setEmail(ComputerUniqueId.getEmail());
		model.getSocial().getMyUser().setEmailFromAuthorityLocationConfig(false);

		model.getSocial().notifyObservers();
		model.save();

		// A fresh controller replaces the torn-down one. It is set up only when authorized with
		// backup keys.
		backup = new BackupController(this, PeerFactory.getInstance().getMessageProvider());

		if (model.isAuthorized() && model.getKeys().isBackupKeys()) {
			backup.setUp();
		}

		try {
			peer.start();
		}
		catch (PeerException e) {
			DebugException d = new DebugException("Exception starting peer layer! " + e, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	/**
	 * Checks model for upgrade alerts which would indicate that the upgrade is in process.
	 * 
	 * @return true if a patch is being downloaded or applied
	 */
	public boolean isUpgrading() {
		// Either patch alert being present means an upgrade is in progress.
		AlertModel alerts = model.getAlerts();
		return (alerts.get(DownloadingPatchAlert.GUID) != null || alerts.get(ApplyingPatchAlert.GUID) != null);
	}

	/**
	 * Make sure we have an authority in the config, otherwise copy it from the model.
	 */
	private void checkAuthority() {
		// If missing from the config, store it
		AuthorityLocation authority = config.servicePeer.authority.getValue();
		// Fills in a missing authority address from the model's CPC computer. The copy keeps the
		// other authority fields.
		if (authority == null || !LangUtils.hasValue(authority.getAddress())) {
			Computer cpc = getCPC();
			if (cpc != null && LangUtils.hasValue(cpc.getAddress())) {
				AuthorityLocation newAuthority = AuthorityLocation.copy(authority);
				newAuthority.setAddress(cpc.getAddress());
				newAuthority.setPort(cpc.getPort());
				log.info("MISSING authority in config, saving from model! " + newAuthority);
				config.servicePeer.authority.setValue(newAuthority);
				config.save();
			}
		}
	}

	public long getStartTimeInMillis() {
		return startTimeInMillis;
	}

	/**
	 * Daemon thread that halts the JVM if the Windows shutdown doesn't finish in time.
	 */
	private static class WindowsShutdownThread extends Thread {

		public WindowsShutdownThread() {
			super("WindowsShutdownThread");
			super.setDaemon(true);
		}

		@Override
		public void run() {
			super.run();

			// Give the cleanup up to 8000 millis before forcing a halt.
			synchronized (this) {
				try {
					// Waits at most 8000 ms. An interrupt ends the wait early, and the JVM is
					// halted in either case.
					wait(8000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			SystemOut.fine(getClass(), "run", "WindowsShutdownThread...calling halt.");
			Runtime.getRuntime().halt(0);
		}
	}

	public class FilesRemovedSystemCheck implements ISystemCheck {
		public long getDelay() {
			// Runs every 300 000 ms.
			return 5 * 60 * 1000L; // 5 min
		}

		public boolean performCheck() {
			// Stop the service if the default config file has been removed.
			File defaultConfigFile = getConfig().getDefaultConfig();
			// Losing the default config file stops the service. Returning false reports the failed
			// check.
			if (!defaultConfigFile.exists()) {
				String msg = "Default config file has been removed!! Stopping LorbeTecService";
				log.log(
						Level.SEVERE,
						msg,
						new DebugException(msg));
				stop();
				return false;
			}
			return true;
		}
	}

	public boolean isListenForBackup() {
		return config.servicePeer.listenForBackup.getValue();
	}

	public PeerLocation getListenLocation() {
		ILocation loc = config.getLocation();
		PeerLocation peerLoc = new PeerLocation(getGuid(), loc);
		return peerLoc;
	}

	public void saveConfig() {
		getConfig().save(true);
		getPeer().sendCPCStoreConfig();
	}

	/**
	 * .Custom/ maps to the working directory, .Custom/skin to skin/custom/ and .Custom/lang to
	 * lang/custom/.
	 */
	public interface Custom {
		public static final String MARK = "~custom";
		public static final String SRC_DIR = ".Custom/";
		public static final String SRC_SKIN_DIR = SRC_DIR + "skin";
		public static final String SRC_LANG_DIR = SRC_DIR + "lang";
		public static final String SKIN_CUSTOM_DIR = "skin/custom/";
		public static final String LANG_CUSTOM_DIR = "lang/custom/";
	}

}
