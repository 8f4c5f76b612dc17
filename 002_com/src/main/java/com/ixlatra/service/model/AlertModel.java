/*
 * Keeps a bounded cache of alerts keyed by GUID, plus two sticky flags that record whether alerts
 * have arrived since the flags were last cleared. add inserts an alert unless a live one with the
 * same GUID is already held, and writes any history message to the history log with the app name
 * put ahead of the alert's own arguments. list, cleanup and removeType prune entries while holding
 * a lock on the cache. Removing the last entry resets both flags.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LRICache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AlertModel extends Model {
    private static final long serialVersionUID = -7065600987568480434L;

    private final LRICache<String, IAlert> alerts = new LRICache(100);
    /**
     * Once set, this stays true until clear or clearNewAlert runs, or until the cache becomes
     * empty; reading it does not reset it.
     */
    private boolean newAlert = false;
    private boolean newDesktopAlert = false;

    public void clear() {
        alerts.clear();
        newAlert = false;
        newDesktopAlert = false;
    }

    public List<IAlert> list() {
        cleanup();
        return new ArrayList<>(alerts.values());
    }

    public IAlert get(String guid) {
        return alerts.get(guid);
    }

    public boolean add(IAlert alert) {
        IAlert existing = get(alert.getGuid());
        // An expired alert with the same GUID does not block the add and is overwritten. A live
        // duplicate returns false and sets no flag or history entry.
        if (existing != null && !existing.isExpired()) {
            return false;
        }
        alerts.put(alert.getGuid(), alert);
        newAlert = true;
        // OR-assignment means a later alert without flag 1 never clears a desktop flag set by an
        // earlier alert.
        newDesktopAlert |= alert.isFlags(1);
        if (StringUtils.isNotBlank(alert.getHistoryMessage())) {
            String appName = CPText.getAppName();
            Object[] objectArray = alert.getHistoryMessageObjects();
            List<Object> objectList = new ArrayList<>();
            // The app name becomes the first formatting argument, so alert objects [a, b] are
            // logged as [appName, a, b].
            objectList.add(appName);
            Collections.addAll(objectList, objectArray);
            // Flag 2 selects warning level instead of info.
            if (alert.isFlags(2)) {
                HistoryLogger.warning(alert.getHistoryMessage(), objectList.toArray());
            } else {
                HistoryLogger.info(alert.getHistoryMessage(), objectList.toArray());
            }
        }
        return true;
    }

    /**
     * Will add the alert whether it had previously existed, was expired, or not.
     */
    public boolean addReplace(IAlert alert) {
        // Removing first means add never finds a live duplicate, so the new alert always goes in.
        // The result is true if either step changed the cache.
        boolean changed = remove(alert.getGuid());
        changed |= add(alert);
        return changed;
    }

    public boolean remove(String guid) {
        IAlert oldAlert = alerts.remove(guid);
        // Emptying the cache resets both flags, so neither flag keeps reporting alerts that are no
        // longer held.
        if (alerts.isEmpty()) {
            clearNewAlert();
        }
        return oldAlert != null;
    }

    public boolean cleanup() {
        boolean removed = false;
        boolean desktopAlertExists = false;
        synchronized (alerts) {
            Iterator<String> iter = alerts.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                IAlert alert = alerts.get(key);
                // Entries are removed through the key-set iterator while the cache lock is held.
                // Only alerts that survive count toward the desktop check.
                if (isCleanupAlert(alert)) {
                    iter.remove();
                    removed = true;
                } else {
                    desktopAlertExists |= alert.isAnyFlags(1);
                }
            }
            if (alerts.isEmpty()) {
                clearNewAlert();
            }
        }
        // The desktop flag is dropped when no remaining alert has flag 1. newAlert is left
        // unchanged unless the cache is now empty.
        if (!desktopAlertExists) {
            newDesktopAlert = false;
        }
        return removed;
    }

    private boolean isCleanupAlert(IAlert alert) {
        if (alert.isExpired()) {
            return true;
        } else if (alert instanceof UpdateAvailableAlert) {
            UpdateAvailableAlert updateAlert = (UpdateAvailableAlert) alert;
            // An update alert is stale once the running version is at least the available one. For
            // example, available 5 with running 5 gives true, so the alert is pruned even though
            // it has not expired.
            return updateAlert.getAvailableVersion() <= CPVersion.getVersion();
        }
        return false;
    }

    public void clearNewAlert() {
        newAlert = false;
        newDesktopAlert = false;
    }

    public boolean isNewAlert() {
        return newAlert;
    }

    public boolean isNewDesktopAlert() {
        return newDesktopAlert;
    }

    public boolean removeType(Class<?> type) {
        boolean removed = false;
        synchronized (alerts) {
            Iterator<String> iter = alerts.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                IAlert alert = alerts.get(key);
                // isInstance also matches subclasses of the given type.
                if (type.isInstance(alert)) {
                    iter.remove();
                    removed = true;
                }
            }
            if (alerts.isEmpty()) {
                clearNewAlert();
            }
        }
        return removed;
    }

    public void log(Logger log) {
        try {
            log.info("AlertModel.newAlert=" + newAlert);
            log.info("AlertModel.newDesktopAlert=" + newDesktopAlert);
            // list() runs cleanup first, so logging also prunes expired and stale alerts.
            for (IAlert alert : list()) {
                log.info("AlertModel.alert=" + alert);
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }

    @Override
    public String toString() {
        return "AlertModel[ " + alerts + " ]";
    }
}
