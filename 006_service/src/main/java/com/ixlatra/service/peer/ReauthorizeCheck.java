/*
 * Periodic check that re-sends an authorize message through the peer at the app state's
 * reauthorize interval. While no service model exists, it uses a one-minute delay and sends
 * nothing.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.watcher.ISystemCheck;

public class ReauthorizeCheck implements ISystemCheck {
    private final LorbeTecService app;

    public ReauthorizeCheck(LorbeTecService app) {
        this.app = app;
    }

    public long getDelay() {
        ServiceModel sm = app.getModel();
        if (sm != null) {
            return sm.getAppState().getReauthorizeInterval();
        } else {
            return 60000; // if no model, use the default minute delay
        }
    }

    public boolean performCheck() {
        ServiceModel sm = app.getModel();
        if (sm != null) {
            app.getPeer().sendAuthorize();
        }
        // Always true, so the check keeps running even while the model is absent.
        return true;
    }
}
