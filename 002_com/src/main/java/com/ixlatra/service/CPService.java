package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.upgrade.DownloadManager;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.settings.ISettingsManager;

/**
 * The service as the newer pieces see it; {@link LorbeTecService} is the one.
 */
public interface CPService extends IServiceConfig, IServiceLifecycle {

    /**
     * @return the runtime that runs client commands (made when the service starts)
     */
    IClientRuntimeService getRuntime();

    DownloadManager getDownloadManager();

    /**
     * @return the settings of this computer (from the service's injector)
     */
    default ISettingsManager getSettingsManager() {
        return DependencyInjectionBridge.getDependency(ISettingsManager.class);
    }

    Computer getMyComputer();

    default long getMyGuid() {
        return getMyComputer().getGuid();
    }

    /**
     * @return the computer of that guid in the social network, null when unknown
     */
    Computer getComputer(long guid);

    ServiceModel getModel();

    /**
     * @return the backup layer, null before the service made it
     */
    BackupController getBackupController();

    /**
     * @return the peer layer, null before the service made it
     */
    PeerController getPeer();

    /**
     * @return the controller that answers the UI's messages
     */
    UIController getUI();

    /**
     * @return the auth token check of the local UI's HTTPS API
     */
    HttpTokenAuthorizer getHttpTokenAuthorizer();

    /**
     * @return true while a patch is downloaded or applied
     */
    boolean isUpgrading();

    /**
     * Restart the service through the restart script of the OS.
     */
    void restart();

    /**
     * Add or remove the desktop's shortcut in the startup folder (Windows).
     */
    void configureStartMenu(boolean includeShortcut);

    /**
     * Deauthorize: tear down the backup layer, clear the model and the keys.
     */
    void deauthorize();

    @Override
    default void deauthorize(Enum<?> reason, String message) {
        LorbeTecService.log.warning("DEAUTHORIZE reason=" + reason + ", " + message);
        deauthorize();
    }

    @Override
    default boolean isStopped() {
        return hasStopped();
    }

    static boolean hasStopped() {
        return LorbeTecService.hasStopped();
    }

    static void stop() {
        LorbeTecService.stop();
    }

    static void exit(boolean printStack) {
        LorbeTecService.exit(printStack);
    }
}
