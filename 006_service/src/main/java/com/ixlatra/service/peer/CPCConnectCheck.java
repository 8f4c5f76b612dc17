/*
 * Periodic check that, while the service is not authenticated, limits how long it stays connected
 * to the CPC. A connected CPC idle for more than two minutes is disconnected and removed. A CPC
 * disconnected for more than two hours since the last action is connected again. Both branches
 * share the lastAction stopwatch and reset it when they act.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.LorbeTecService;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

public class CPCConnectCheck implements ISystemCheck {
    private static final Logger log = Logger.getLogger(CPCConnectCheck.class.getName());

    private static final long MAX_CONNECTED = 2 * 60 * 1000; // 2 minutes
    private static final long MAX_DISCONNECTED = 120 * 60 * 1000; // 2 hours

    private final LorbeTecService app;
    private final Stopwatch lastAction = new Stopwatch();

    public CPCConnectCheck(LorbeTecService app) {
        this.app = app;
    }

    public long getDelay() {
        return 60000;
    }

    public boolean performCheck() {
        boolean auth = app.getModel().isAuthenticated();
        if (auth) {
            return true;
        }

        RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null) { // if connected
            // disconnect if too long
            if (cpc.getInactivity() > MAX_CONNECTED) {
                // The logged duration is the time since lastAction was last reset, not the
                // inactivity value that triggered the disconnect.
                log.info("Disconnect from CPC after " + Formatter.getDurationString(lastAction.getElapsed()));
                lastAction.reset();
                app.getPeer().disconnectAndRemoveCPC();
            }
        } else { // if disconnected
            // connect if too long
            if (lastAction.getElapsed() > MAX_DISCONNECTED) {
                log.info("Connect to CPC after " + Formatter.getDurationString(lastAction.getElapsed()));
                lastAction.reset();
                app.getPeer().connectCPC(true);
            }
        }

        return true;
    }

    /**
     * Lets callers restart the two-hour disconnected timer when a connection is made outside this
     * check.
     */
    public void connected() {
        lastAction.reset();
    }

}
