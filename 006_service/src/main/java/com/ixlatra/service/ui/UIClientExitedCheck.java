package com.ixlatra.service.ui;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers itself with SystemWatcher on construction. Every DELAY (60 s) it logs UIClient
 * sessions that ended abnormally, then forgets those older than TIMEOUT.
 */
public class UIClientExitedCheck implements ISystemCheck {
    private static final Logger log = Logger.getLogger(UIClientExitedCheck.class.getName());
    // Check every 60 seconds.
    private static final long DELAY = 60 * 1000;
    // This is the timeout after adding a session before reporting it. This prevents us from
    // alerting for normal disconnects that happen too close to our check time.
    private static final long TIMEOUT = 22 * 1000;

    private final Map<Long, TrackedException> exceptions = new HashMap<Long, TrackedException>();

    public UIClientExitedCheck() {
        SystemWatcher.addSystemCheck(this);
    }

    /**
     * Track the UIClient Session. If disconnectNormally is present and set to true then this does nothing.
     * If disconnectNormally is not present or set to false then an exception is tracked and logged by the next check.
     */
    public synchronized void addSession(Session session) {
        // First, see it they specified a specific UIClientSessionId.
        Long uiClientSessionId = (Long) session.get(UISession.Property.UICLIENT_SESSION_ID);
        // The UIClient session id is the map key, so a session without one is never tracked.
        if (uiClientSessionId == null) {
            return;
        }

        // If normal disconnect then ignore it.
        Boolean exitedNormally = (Boolean) session.get(UISession.Property.DISCONNECT_NORMALLY);
        // A missing flag counts as abnormal; only an explicit true is ignored.
        if (exitedNormally != null && exitedNormally) {
            return;
        }

        // Otherwise it's abnormally and we report it
        DebugException debugException = new DebugException("UIClient exited abnormally.");
        debugException.addObjects(new Object[] { "Ended at " + Time.getTimeString(Time.getNow()) });
        // If there is an associated class add it.
        Class messageClass = (Class) session.get(UISession.Property.MESSAGE_TYPE_KEY);
        if (messageClass != null) {
            debugException.addObjects(new Object[] { "UIClient: " + messageClass.getName() });
        }
        TrackedException trackedException = new TrackedException(debugException);
        // A second add for the same id replaces the earlier entry and restarts its TIMEOUT clock.
        exceptions.put(uiClientSessionId, trackedException);
    }

    /**
     * Stop tracking the given UIClient session.
     * 
     * @param uiClientSessionId
     */
    public synchronized void removeSession(long uiClientSessionId) {
        // Removing an entry before the next check means it is never reported.
        exceptions.remove(uiClientSessionId);
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.watcher.ISystemCheck#getDelay()
     */
    @Override
    public long getDelay() {
        return DELAY;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.watcher.ISystemCheck#performCheck()
     */
    @Override
    public synchronized boolean performCheck() {
        long now = System.currentTimeMillis();
        // When WARNING is not loggable nothing is reported, but the old entries are still cleared
        // below.
        if (log.isLoggable(Level.WARNING)) {
            for (TrackedException tracked : exceptions.values()) {
                long diff = now - tracked.getAddedTimestamp();
                // Only report if it was added more than TIMEOUT ago. This helps prevent us reporting parting UIClients.
                if (diff > TIMEOUT) {
                    log.log(Level.WARNING, "" + tracked.getException().getMessage(), tracked.getException());
                }
            }
        }
        // Clears the entries older than TIMEOUT; the young ones skipped above are kept for the next
        // check.
        for (Iterator<TrackedException> it = exceptions.values().iterator(); it.hasNext();) {
            if (now - it.next().getAddedTimestamp() > TIMEOUT) {
                it.remove();
            }
        }
        return true;
    }

    private class TrackedException {
        private final DebugException exception;
        /**
         * Taken when the entry is built, which is when addSession ran.
         */
        private final long addedTimestamp = System.currentTimeMillis();

        public TrackedException(DebugException exception) {
            super();
            this.exception = exception;
        }

        /**
         * @return the exception
         */
        public DebugException getException() {
            return exception;
        }

        /**
         * @return the addedTimestamp
         */
        public long getAddedTimestamp() {
            return addedTimestamp;
        }

    }
}
