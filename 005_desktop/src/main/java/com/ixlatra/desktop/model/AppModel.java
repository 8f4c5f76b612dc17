/*
 * Builds and owns the desktop client's model objects and hands them out through getters. Users and
 * computers are reached through the social network model. Constructing it registers its
 * ModelNotifyPoller as a system check and makes it the instance that getInstance returns. Field
 * initialisation here also creates AlertsListModel and BackupStatsCollection, which publish
 * themselves as their own singletons. It combines several child models to work out a target's
 * backup status and whether the user counts as logged in and authorized.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPRule.BackupStatus;
import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.SystemWatcher;

import java.util.Properties;
import java.util.logging.Logger;

public class AppModel {

    private static final Logger log = Logger.getLogger(AppModel.class.getName());

    /**
     * Stays false until setProClient is called.
     */
    private boolean proClient;

    private final LicenseModel licenseModel = new LicenseModel();

    private final RestoreJobQueueModel restoreJobQueueModel = new RestoreJobQueueModel();

    private final HistoryModel historyModel = new HistoryModel();

    private final AlertsListModel alerts = new AlertsListModel();

    private final ConfigModel configModel = new ConfigModel();

    private final DesktopProperties desktopProperties;

    private final SocialNetworkModel social = new SocialNetworkModel();

    private final BackupStatsCollection backupStats = new BackupStatsCollection();

    private final ScanStatsModel scanStats = new ScanStatsModel();

    private final SystemModel system = new SystemModel();

    private final ModelNotifyPoller modelNotifyPoller = new ModelNotifyPoller();

    private static AppModel self;

    public AppModel() {
        // Delegates with an empty set of command-line properties.
        this(new Properties());
    }

    public AppModel(Properties cmdlineProps) {
        // Field initialisers, including modelNotifyPoller, run before this body, so the poller
        // already exists when it is registered.
        SystemWatcher.addSystemCheck(modelNotifyPoller);
        this.desktopProperties = new DesktopProperties(cmdlineProps);
        self = this;
    }

    /**
     * Returns the most recently constructed AppModel. With assertions disabled, this is null
     * before any instance exists.
     */
    public static AppModel getInstance() {
        assert self != null : "Unable to get " + AppModel.class.getSimpleName() + ", instance not created yet.";
        return self;
    }

    public DesktopProperties getDesktopProperties() {
        return this.desktopProperties;
    }

    public SocialNetworkModel getSocial() {
        return social;
    }

    public ModelNotifyPoller getModelNotifyPoller() {
        return modelNotifyPoller;
    }

    public boolean isProClient() {
        return proClient;
    }

    /**
     * Also copies the flag into the config model as its channel-partner setting, so both follow
     * this call.
     */
    public void setProClient(boolean pro) {
        log.config(getClass().getSimpleName() + ".proClient=" + pro);
        this.proClient = pro;
        configModel.setChannelPartner(pro);
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public BackupStatsCollection getBackupStats() {
        return backupStats;
    }

    public RestoreJobQueueModel getRestoreJobQueueModel() {
        return restoreJobQueueModel;
    }

    public HistoryModel getHistoryModel() {
        return historyModel;
    }

    public AlertsListModel getAlertsListModel() {
        return alerts;
    }

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }

    public ScanStatsModel getScanStats() {
        return scanStats;
    }

    public SystemModel getSystem() {
        return system;
    }

    public UserModel getUser() {
        return getUsers().getMyUser();
    }

    public UserListModel getUsers() {
        return social.getUsers();
    }

    public ComputerListModel getComputers() {
        return social.getComputers();
    }

    public ComputerModel getComputer(long uid) {
        return getComputers().getComputer(uid);
    }

    public AuthorityLocation getAuthority() {
        // Reads the authority from the servicePeer section of the current config.
        return getConfigModel().getConfig().servicePeer.authority.getValue();
    }

    /**
     * Passes a null Computer when the social model does not know the guid. The warning and severe
     * thresholds, in minutes, come from the serviceBackup config, and the scanning flag comes from
     * the scan stats. CPRule then decides the status.
     */
    public BackupStatus getTargetStatus(long guid) {
        // getTargetBackupStats creates an entry for an unseen guid, so asking for an unknown
        // computer adds an empty stats pair and yields null stats here.
        BackupStats bs = backupStats.getTargetBackupStats(guid).getStats();
        ComputerModel cm = social.getComputers().getComputer(guid);
        Computer computer = null;
        if (cm != null) {
            computer = cm.getComputerObject();
        }
        ServiceBackupConfig conf = configModel.getConfig().serviceBackup;
        BackupStatus ret = CPRule.getComputerBackupStatus(computer, bs, licenseModel.getLicense(), conf.minutesUntilWarning.getValue(), conf.minutesUntilSevere.getValue(), scanStats.isScanning());
        return ret;
    }

    public boolean isLoggedInAndAuthorized() {
        boolean loggedIn = getLicenseModel().isLoggedIn();

        // Without an active login, auto-login counts as logged in only when it is enabled, the
        // stored password hash passes LangUtils.hasValue, and that hash equals the license model's
        // password. For example, with autoLogin on and both strings equal, loggedIn becomes true.
        if (!loggedIn) {
            // wasn't logged in - check auto-login
            boolean autoLogin = configModel.getConfig().serviceUI.autoLogin.getValue();

            if (autoLogin) {
                String configPassword = configModel.getConfig().serviceUI.autoLoginPasswordHash.getValue();
                String licensePassword = getLicenseModel().getPassword();
                loggedIn = LangUtils.hasValue(configPassword) && configPassword.equals(licensePassword);
            }
        }

        // Authorization is required in every case, so auto-login never replaces it.
        boolean authorized = getLicenseModel().isAuthorized();

        return loggedIn && authorized;
    }

}
