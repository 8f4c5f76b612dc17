package com.ixlatra.service;

import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.upgrade.DownloadManager;
import com.renrilin.service.IClientRuntimeService;

/**
 * The service as the newer pieces see it; {@link LorbeTecService} is the one.
 */
public interface CPService extends IServiceConfig {

    /**
     * @return the runtime that runs client commands (made when the service starts)
     */
    IClientRuntimeService getRuntime();

    DownloadManager getDownloadManager();

    ServiceModel getModel();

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
     * Restart the service through the restart script of the OS.
     */
    void restart();

    /**
     * Add or remove the desktop's shortcut in the startup folder (Windows).
     */
    void configureStartMenu(boolean includeShortcut);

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
