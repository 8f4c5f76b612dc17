/*
 * Runs a watchdog that, once scheduled, wakes after 2 s and then every 2 s to look up the UI
 * session by this blaster's session id. When that session is gone or closed, it cancels its own
 * timer. schedule() and cancel() share the instance lock with each timer run, so a run never
 * overlaps a reschedule or cancel.
 */
package com.ixlatra.service.ui;

import com.ixlatra.service.LorbeTecService;
import com.renrilin.messaging.Session;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class TrayMessageBlaster {

    private static final Logger log = Logger.getLogger(TrayMessageBlaster.class.getName());

    private static final long DELAY = 2 * 1000;
    private static final long PERIOD = 2 * 1000;

    private final LorbeTecService app;
    private final Session session;

    /**
     * Null whenever no timer is running; schedule() and cancel() read and replace it only under
     * the instance lock.
     */
    private Timer timer = null;

    public TrayMessageBlaster(LorbeTecService app, Session session) {
        super();
        this.app = app;
        this.session = session;
    }

    public synchronized void schedule() {
        // Rescheduling first cancels the earlier timer, so a blaster never keeps two timer threads
        // alive.
        if (timer != null) {
            cancel();
        }
        timer = new Timer();
        timer.schedule(new BlasterTimerTask(), DELAY, PERIOD);
    }

    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class BlasterTimerTask extends TimerTask {
        /*
         * (non-Javadoc)
         * @see java.util.TimerTask#run()
         */
        @Override
        public void run() {
            // Make sure only one instance runs at time.
            synchronized (TrayMessageBlaster.this) {
                // obtain the UIClient session
                final Session s = app.getUI().getSession(session.getSessionId());
                // If the UIClient is closed or non-existent then cancel this blaster.
                if (s == null || s.isClosed()) {
                    // The task already holds the lock that cancel() needs; Java locks are
                    // reentrant, so this does not deadlock. Timer.cancel() lets this run finish
                    // and stops later runs.
                    cancel();
                }
            }
        }
    }

}
