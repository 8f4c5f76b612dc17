package com.renrilin.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A singleton cache of categorized entries that expire and are removed by a background timer.
 */
public class ExpiringCache {

    private static final Logger log = Logger.getLogger(ExpiringCache.class.getName());

    /** The singleton instance. */
    private static final ExpiringCache self = new ExpiringCache();

    private static Timer internalTimer = null;

    /**
     * A daemon timer does not keep the JVM alive once the other threads end.
     */
    private static final boolean timerIsDaemon = true;

    // Time to wait between timer processing (in millis).
    private static final long TASK_DELAY = 1000 * 60; // 1 second * 60 = 1 min.

    // Maps each cache key to a map of entries that time out based on their expiration date.
    private static final Map expiringCache = new HashMap();

    /**
     * Create a new instance of this class. This is a singleton class so only have one instance of it at a time.
     */
    protected ExpiringCache() {
        // The singleton is built during class initialization, so loading ExpiringCache starts the
        // sweep timer. The first sweep runs immediately, then every TASK_DELAY (60,000 ms).
        internalTimer = new Timer(timerIsDaemon);
        //Start the TimerTask
        internalTimer.schedule(new ClearCacheTask(), 0, TASK_DELAY);
    }

    /**
     * Get the singleton instance.
     * 
     * @return Return our single instance of this class.
     */
    public static ExpiringCache getInstance() {
        return self;
    }

    /**
     * The entry expires 90 minutes from now (DEFAULT_EXPIRATION_ADJUSTMENT).
     */
    public void put(Object cacheKey, Object key, Object entry) throws InvalidEntryException {
        // Create the stored object
        ExpiringCacheEntry cacheEntry = new ExpiringCacheEntry(entry);

        // Put it in.
        put(cacheKey, key, cacheEntry);
    }

    /**
     * A null expirationDate falls back to the 90-minute default. A date already past leaves the
     * entry to be removed at the next sweep.
     */
    public void put(Object cacheKey, Object key, Object entry, Date expirationDate) throws InvalidEntryException {
        // Create the stored object
        ExpiringCacheEntry cacheEntry = new ExpiringCacheEntry(entry, expirationDate);

        // Put it in.
        put(cacheKey, key, cacheEntry);
    }

    /**
     * NOTE: This replaces any existing entry for the key, and with it its expiration time.
     * 
     * @param cacheKey
     * @param key
     * @param entry
     * @throws InvalidEntryException
     */
    private void put(Object cacheKey, Object key, ExpiringCacheEntry entry) throws InvalidEntryException {
        // Rejects a null value; the constructors always set an expiration time.
        if (!entry.isValid()) {
            throw new InvalidEntryException("ExpiringCacheEntry is invalid. entry=" + entry);
        }

        // Put it in (sync'ed so its thread safe).
        synchronized (ExpiringCache.expiringCache) {
            // Category maps are created on first put and are never removed, even after the sweep
            // empties them.
            Map cache = (Map) expiringCache.get(cacheKey);
            if (cache == null) {
                cache = new HashMap();
                expiringCache.put(cacheKey, cache);
            }

            cache.put(key, entry);
        }
    }

    /**
     * Neither checks nor extends expiry. An expired entry stays readable until the next sweep
     * removes it, up to one TASK_DELAY later.
     */
    public Object get(Object cacheKey, Object key) {
        ExpiringCacheEntry entry = null;
        // Get it (sync'ed so its thread safe).
        synchronized (ExpiringCache.expiringCache) {
            Map cache = (Map) expiringCache.get(cacheKey);
            if (cache != null) {
                entry = (ExpiringCacheEntry) cache.get(key);
            }
        }
        return entry != null ? entry.getEntry() : null;
    }

    /**
     * Removing an entry does not call expiredEvent(); only the sweep does.
     */
    public void remove(Object cacheKey, Object key) {
        // remove it
        synchronized (ExpiringCache.expiringCache) {
            Map cache = (Map) expiringCache.get(cacheKey);
            if (cache != null) {
                cache.remove(key);
            }
        }
    }

    ////////////////////////////////////////
    // .
    // Private.
    // .
    ////////////////////////////////////////

    public class ClearCacheTask extends TimerTask {

        /**
         * Exceptions from expiredEvent() are logged and swallowed so one item cannot abort the
         * sweep over the rest.
         */
        private void executelTimeoutCallback(ExpiringCacheEntry entry) {
            if ((entry == null) || (entry.getEntry() == null)) {
                return;
            }

            try {
                if (entry.getEntry() instanceof IExpiringCacheItem) {
                    IExpiringCacheItem e = (IExpiringCacheItem) entry.getEntry();
                    e.expiredEvent();
                }
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Unexpected exception while running cached item expired event.", t);
            }
        }

        /**
         * The outer catch keeps the task from throwing. A TimerTask that throws kills the Timer
         * thread and cancels all later sweeps.
         */
        public void run() {
            try {
                log.fine("Checking cache for expired entries...");

                Date now = new Date();
                // The lock is held across all expiredEvent() callbacks, so other threads' put, get
                // and remove calls wait until the sweep finishes.
                synchronized (expiringCache) {
                    // keys is advanced in step with values only to label the log lines. Both views
                    // walk the same unmodified HashMap, so they stay aligned.
                    Iterator keys = expiringCache.keySet().iterator();
                    for (Iterator i = expiringCache.values().iterator(); i.hasNext();) {
                        Map cache = (Map) i.next();
                        Object key = keys.next();

                        log.fine("Cache Category: " + key + "; size: " + cache.values().size());

                        // Iterate over each element in the cache
                        for (Iterator j = cache.values().iterator(); j.hasNext();) {
                            ExpiringCacheEntry entry = (ExpiringCacheEntry) j.next();

                            // Fire expire events for any objects implementing
                            // IExpiringCacheItem, then drop the entry.
                            if (entry.isExpired(now)) {
                                // The callback fires before removal, while the entry is still in
                                // the cache.
                                executelTimeoutCallback(entry);
                                // Removing through the iterator avoids
                                // ConcurrentModificationException on the map being walked.
                                j.remove();
                            }
                        }

                        log.fine("Cache Category: " + key + "; size: " + cache.values().size());
                    }
                }
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Unexpected exception while checking cache for expired items.", t);
            }
        }
    }

    /**
     * Represents a stored value and its expire date and provides support for updates and resets of the expiration
     * time.
     */
    private class ExpiringCacheEntry {

        /**
         * The time when the item expires.
         */

        private Date expirationTime;

        private Object entry;

        /**
         * 3,600,000 + 1,800,000 = 5,400,000 ms, i.e. 90 minutes.
         */
        public static final long DEFAULT_EXPIRATION_ADJUSTMENT = (60 * 60 * 1000) + (30 * 60 * 1000);

        /**
         * Constructs and initializes a new item for caching that expires after the default expiration adjustment from
         * now.
         */
        private ExpiringCacheEntry() {
            resetExpirationTime();
        }

        /**
         * Creates an entry that expires after the default expiration adjustment from now.
         * 
         * @param entry The object to store in cache.
         */
        public ExpiringCacheEntry(Object entry) {
            this();
            this.entry = entry;
        }

        /**
         * @param entry The object to store in cache.
         * @param time The expiration time; if null, the default expiration adjustment from now is used.
         */
        public ExpiringCacheEntry(Object entry, Date time) {
            if (time != null) {
                this.expirationTime = time;
            } else {
                resetExpirationTime();
            }
            this.entry = entry;
        }

        /**
         * Return true if the entry is not null and has a valid expiration time.
         * 
         * @return true if the entry is valid; false otherwise.
         */
        public boolean isValid() {
            return (expirationTime != null) && (entry != null);
        }

        /**
         * Whether or not this item has timed out.
         * 
         * @param compareDate The date to compare.
         * @return True if the timeout has passed, false otherwise
         */
        public boolean isExpired(Date compareDate) {
            // Strictly before, so an entry whose time equals now survives until the next sweep.
            return expirationTime.before(compareDate);
        }

        /**
         * Resets the expiration time so that the item will now be considered timed out after some amount of time from
         * now.
         */
        public void resetExpirationTime() {
            // An entry reset at time t ms expires at t + 5,400,000.
            this.expirationTime = new Date(System.currentTimeMillis() + ExpiringCacheEntry.DEFAULT_EXPIRATION_ADJUSTMENT);
        }

        /**
         * Returns the underlying Object.
         * 
         * @return object
         */
        public Object getEntry() {
            return entry;
        }
        
        /**
         * Returns the underlying Object and resets the time so that the item will now be considered timed out after
         * some amount of time from now.
         * 
         * @return object
         */
        public Object getEntryAndResetExpiration() {
            resetExpirationTime();
            return entry;
        }

        /**
         * Sets the object of this entry.
         * 
         * @param entry The entry to be cached.
         */
        public void setEntry(Object entry) {
            this.entry = entry;
        }
        
        /**
         * Sets the object of this entry and updates the time so that the item will now be considered timed out after
         * some amount of time from now.
         * 
         * @param entry The entry to be cached.
         */
        public void setEntryAndResetExpiration(Object entry) {
            this.entry = entry;
            resetExpirationTime();
        }

        /**
         * Returns the time after which this object will not be used again.
         * 
         * @return the expiration time
         */
        public java.util.Date getExpirationTime() {
            return expirationTime;
        }

        /**
         * Sets a new expiration time.
         * 
         * @param newExpiration The time after which this object will not be used
         */
        public void setExpirationTime(java.util.Date newExpiration) {
            this.expirationTime = newExpiration;
        }
    }
}
