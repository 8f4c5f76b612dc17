/*
 * Holds the current alerts as AlertModel wrappers. updateMessages replaces the whole set, and the
 * other methods look alerts up by guid, remove one by index or return a copied list. Every method
 * locks on the alerts list itself, so a reader on another thread sees either the old set or the
 * new one, never a half-built list.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.IAlert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class AlertsListModel extends Model {

    private static final Logger log = Logger.getLogger(AlertsListModel.class.getName());

    private final ArrayList<AlertModel> alerts = new ArrayList<AlertModel>();

    private static AlertsListModel self;

    /**
     * Each construction replaces the shared instance that getInstance returns. With assertions
     * disabled, getInstance returns null if no instance has been built yet.
     */
    public AlertsListModel() {
        self = this;
    }

    public static AlertsListModel getInstance() {
        assert self != null : "Unable to get " + AlertsListModel.class.getSimpleName() + ", instance not created yet.";
        return self;
    }

    /**
     * The list is cleared first, so an empty collection leaves no alerts. Elements must be IAlert,
     * or the cast throws ClassCastException and leaves the list partly filled.
     */
    public void updateMessages(Collection alertList) {
        synchronized (alerts) {
            alerts.clear();
            log.config("AlertsListModel:");
            Iterator iter = alertList.iterator();
            while (iter.hasNext()) {
                IAlert alert = (IAlert) iter.next();
                log.config("  " + alert);
                // Null entries are still logged but are not added.
                if (alert != null) {
                    alerts.add(new AlertModel(alert));
                }
            }
        }
    }

    public boolean isAlert(String guid) {
        synchronized (alerts) {
            for (AlertModel am : alerts) {
                if (am.getAlert() != null && am.getAlert().getGuid().equals(guid)) {
                    return true;
                }
            }
            return false;
        }
    }

    public void removeMessage(int messageIndex) {
        synchronized (alerts) {
            // Throws IndexOutOfBoundsException when the index is outside the current list, which
            // updateMessages may have just replaced.
            alerts.remove(messageIndex);
        }
    }

    /**
     * ArrayList.clone copies the list but shares the AlertModel objects, so callers can iterate
     * over the result without holding the lock.
     */
    public List getMessagesClone() {
        synchronized (alerts) {
            return (List) alerts.clone();
        }
    }

    public AlertModel getAlert(String guid) {
        synchronized (alerts) {
            for (AlertModel am : alerts) {
                if (am.getAlert() != null && am.getAlert().getGuid().equals(guid)) {
                    return am;
                }
            }
            return null;
        }
    }

}
