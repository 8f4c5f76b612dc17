/*
 * Queues restore jobs by restore id in insertion order and remembers one requested job id, with
 * zero meaning none. State changes happen under the instance lock, while add and remove notify
 * observers and log after the lock is released. Removing a job cancels it if it is not completed
 * and clears the requested id if it pointed at that job.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreJobQueue extends Model implements Serializable {

    private static final Logger log = Logger.getLogger(RestoreJobQueue.class.getName());

    private static final long serialVersionUID = -5585551359928346827L;

    private final LinkedHashMap<Long, RestoreJob> items = new LinkedHashMap<Long, RestoreJob>();
    /**
     * Transient, so a deserialized queue starts with no requested job; the setter only accepts ids
     * present in items.
     */
    private transient long requestedRestoreId = 0;

    public RestoreJobQueue() {
    }

    public synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public synchronized void clear() {
        this.items.clear();
        this.requestedRestoreId = 0;
    }

    public synchronized RestoreJob getRequested() {
        if (this.requestedRestoreId > 0) {
            final RestoreJob job = this.items.get(this.requestedRestoreId);
            return job;
        }
        return null;
    }

    public synchronized long getRequestedRestoreId() {
        return this.requestedRestoreId;
    }

    /**
     * Set if it exists. Otherwise, do nothing.
     * 
     * @param requestedRestoreId
     */
    public synchronized void setRequestedRestoreId(final long requestedRestoreId) {
        if (this.items.containsKey(requestedRestoreId)) {
            this.requestedRestoreId = requestedRestoreId;
        }
    }

    public synchronized List<RestoreJob> list() {
        final List<RestoreJob> list = new ArrayList<RestoreJob>(this.items.values());
        return list;
    }

    public void add(RestoreJob ri) {
        synchronized (this) {
            // Re-adding an existing id replaces the job but keeps its original place in the
            // LinkedHashMap order.
            this.items.put(ri.getRestoreId(), ri);
        }

        notifyObservers();
        log.config(this.getClass().getSimpleName() + ".add()=" + ri);
    }

    public RestoreJob remove(long id) {
        RestoreJob ri = null;
        synchronized (this) {
            ri = this.items.remove(id);
            if (id == this.requestedRestoreId) {
                this.requestedRestoreId = 0;
            }
        }

        if (ri != null) {
            // Cancelling happens outside the lock on the removed job, and observers are told only
            // when something was actually removed.
            if (!ri.isCompleted()) {
                ri.setCanceled(true);
            }
            log.config(this.getClass().getSimpleName() + ".remove()=" + ri);
            notifyObservers();
        }
        return ri;
    }

    public synchronized RestoreJob get(final long id) {
        return this.items.get(id);
    }

    public void log() {
        try {
            // isEmpty and list each take the lock separately, and list returns a copy, so the loop
            // runs without holding it.
            if (!isEmpty()) {
                for (RestoreJob ri : list()) {
                    log.config(this.getClass().getSimpleName() + "=" + ri);
                }
            } else {
                log.config(this.getClass().getSimpleName() + "=" + "EMPTY");
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }
}
