/*
 * Keeps the current alerts keyed by guid and tracks whether a new alert, and a new desktop alert,
 * arrived since the flags were last cleared. add stores an alert only when no unexpired alert
 * holds its guid, then raises the flags and writes the alert's history message through
 * HistoryLogger. list runs cleanup first, which drops expired alerts and update alerts for
 * versions already installed. Each path that empties the map clears both flags, and cleanup also
 * drops the desktop flag once no remaining alert carries flag 1.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.utils.LRICache;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertModel extends Model implements Serializable {

    private static final long serialVersionUID = -7065600987568480434L;

    private static final Logger log = Logger.getLogger(AlertModel.class.getName());

    /**
     * Maps guid to alert; the LRICache is built with 100, and cleanup and removeType lock on this
     * object while they iterate it.
     */
    private final LRICache<String, IAlert> alerts = new LRICache<String, IAlert>(100);
    private boolean newAlert = false;
    private boolean newDesktopAlert = false;

    public AlertModel() {
    }

    public void clear() {
        this.alerts.clear();
        this.newAlert = false;
        this.newDesktopAlert = false;
    }

    public List<IAlert> list() {
        // Cleanup runs first, so expired alerts and stale update alerts are dropped before the
        // values are copied.
        cleanup();
        List<IAlert> list = new ArrayList<IAlert>();
        for (Object element : this.alerts.values()) {
            IAlert alert = (IAlert) element;
            list.add(alert);
        }
        return list;
    }

    public IAlert get(String guid) {
        IAlert alert = this.alerts.get(guid);
        return alert;
    }

    public boolean add(IAlert alert) {
        IAlert existing = get(alert.getGuid());
        // In order to be added. The alert must not exists or must be expired
        if (existing != null) {
            // An expired alert with the same guid is overwritten by the put below; an unexpired
            // one makes add return false without touching the flags or the history log.
            if (!existing.isExpired()) {
                return false;
            }
        }

        this.alerts.put(alert.getGuid(), alert);
        this.newAlert = true;
        // flag 1 marks a desktop alert
        this.newDesktopAlert |= alert.isFlags(1);

        // Log The History Message
        if (LangUtils.hasValue(alert.getHistoryMessage())) {
            // The application name goes to the alert, which builds the arguments that
            // HistoryLogger fills into the message its history key names.
            final String appName = CPText.getString("application.name");
            // flag 2 logs the history message as a warning
            if (alert.isFlags(2)) {
                HistoryLogger.warning(alert.getHistoryMessage(), alert.getHistoryMessageObjects(appName));
            } else {
                HistoryLogger.info(alert.getHistoryMessage(), alert.getHistoryMessageObjects(appName));
            }
        }

        return true;
    }

    public boolean addReplace(IAlert alert) {
        // Removing first means add finds no entry for the guid and stores the alert even when an
        // unexpired one was there; the result is true if either step changed the map.
        boolean changed = remove(alert.getGuid());
        changed |= add(alert);
        return changed;
    }

    public boolean remove(String guid) {
        IAlert oldAlert = this.alerts.remove(guid);
        if (this.alerts.isEmpty()) {
            clearNewAlert();
        }
        return oldAlert != null;
    }

    public boolean cleanup() {
        boolean removed = false;
        boolean desktopAlertExists = false;
        // The map is locked while its key set iterator removes entries; removing through the
        // iterator keeps the iteration valid.
        synchronized (this.alerts) {
            for (Iterator<String> iter = this.alerts.keySet().iterator(); iter.hasNext();) {
                final String key = iter.next();
                final IAlert alert = this.alerts.get(key);
                if (isCleanupAlert(alert)) {
                    iter.remove();
                    removed = true;
                    continue;
                }
                // Only alerts that survive are checked. Example: an expired alert with flag 1 plus
                // a live alert without it leaves one alert, with newAlert still true and
                // newDesktopAlert false.
                desktopAlertExists |= alert.isAnyFlags(1);
            }
            if (this.alerts.isEmpty()) {
                clearNewAlert();
            }
        }
        if (!desktopAlertExists) {
            this.newDesktopAlert = false;
        }
        return removed;
    }

    private boolean isCleanupAlert(IAlert alert) {
        if (alert.isExpired()) {
            return true;
        }
        if (alert instanceof UpdateAvailableAlert) {
            final UpdateAvailableAlert uaa = (UpdateAvailableAlert) alert;
            // The update counts as stale once its available version is at or below the running
            // one, e.g. available 5 while running 5.
            if (uaa.getAvailableVersion() <= CPVersion.getVersion()) {
                return true;
            }
        }
        return false;
    }

    public void clearNewAlert() {
        this.newAlert = false;
        this.newDesktopAlert = false;
    }

    public boolean isNewAlert() {
        return this.newAlert;
    }

    public boolean isNewDesktopAlert() {
        return this.newDesktopAlert;
    }

    /**
     * Drops every alert that is an instance of the given class or a subclass, and reports whether
     * any went.
     */
    public boolean removeType(Class<?> type) {
        boolean removed = false;
        synchronized (this.alerts) {
            for (Iterator<String> iter = this.alerts.keySet().iterator(); iter.hasNext();) {
                final String key = iter.next();
                final IAlert alert = this.alerts.get(key);
                if (type.isInstance(alert)) {
                    iter.remove();
                    removed = true;
                }
            }
            if (this.alerts.isEmpty()) {
                clearNewAlert();
            }
        }
        return removed;
    }

    public void log() {
        try {
            // Calling list() here also runs cleanup; any failure is logged as a warning instead of
            // propagating.
            log.config("AlertModel.newAlert=" + this.newAlert);
            log.config("AlertModel.newDesktopAlert=" + this.newDesktopAlert);
            for (IAlert alert : list()) {
                log.config("AlertModel.alert=" + alert);
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AlertModel[ ");
        buffer.append(this.alerts);
        buffer.append(" ]");
        return buffer.toString();
    }
}
