package com.renrilin.nio;

import com.renrilin.logging.SystemOut;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The core of the event-driven engine is selector type functionality. SelectorEngine is simply a class that acts as
 * a go-between for interested parties and java selector infrastructure. The interested parties must
 * implement SelectorListener and be given to this engine at construction time.
 *
 */
public class SelectorEngine implements java.lang.Runnable, ISelectorEngine {
    private final static Logger log = Logger.getLogger(SelectorEngine.class.getName());
    private static long NO_ACTIVITY_DELAY = 250;
    private static int MAX_EMPTY_KEYS = 75;

    private final Object[] INTERESTOP_MONITOR = new Object[0]; // used to synch addInterest and removeInterest
    private final Selector selector;
    private volatile boolean shouldRun = false;

    private SelectorListener consumer;
    private final String threadName;
    private Thread myThread;

    public SelectorEngine(SelectorListener listener, String threadName) {
        try {
            consumer = listener;
            this.threadName = threadName;
            selector = Selector.open();
        } catch (java.io.IOException e) {
            throw new RuntimeException("Unexpected IO Exception constructing selector engine - e=" + e, e);
        }
    }

    public void start() {
        if (!shouldRun) {
            shouldRun = true;
            myThread = new Thread(this, "Sel-" + threadName);
            myThread.start();
        } else {
            log.warning("SelectorEngine already running");
        }
    }

    public void stop() {
        String msg = "Selector shutting down...";        
        log.info(msg);
        SystemOut.info(SelectorEngine.class, "stop", msg);
        this.shouldRun = false;
        selector.wakeup();
    }

    public boolean isRunning() {
        return this.shouldRun;
    }

    /**
     * main loop for the selector. select for one or more key, get the selected keys, and
     * pass them off to all consumers for processing.
     */
    public void run() {
        Set keys = null;

        int emptyKeyCount = 0;

        while (shouldRun) {
            try {
                selector.select();

                // wait for any in-progress registration or interest op change to finish
                synchronized (INTERESTOP_MONITOR) {
                }

                keys = selector.selectedKeys();
                if (keys != null && !keys.isEmpty()) {
                    // pass off to consumers
                    consumer.processKeys(keys);
                    keys.clear();
                    emptyKeyCount = 0;
                } else {
                    // The selector may wake up with no keys selected. After too many empty wakeups, rest briefly
                    // so the loop does not spin and starve other threads.
                    if (emptyKeyCount++ > MAX_EMPTY_KEYS) {
                        if (log.isLoggable(Level.FINEST)) {
                            log.finest("Selector resting - empty key count exceeded " + MAX_EMPTY_KEYS);
                        }
                        try {
                            synchronized (this) {
                                this.wait(NO_ACTIVITY_DELAY);
                                emptyKeyCount = 0;
                            }
                        } catch (java.lang.InterruptedException e) {
                            log.info("Sleeping Selector Interrupted!");
                        }
                    }
                }
            } catch (NullPointerException npe) {
                // tolerated; reported (with stack trace in a dev environment) and the selected keys dropped
                if (SystemProperties.isDevEnvSpecified()) {
                    log.log(Level.WARNING, "Selector NullPointer", npe);
                } else {
                    log.warning("Selector NullPointer - e=" + npe);
                }
                if (keys != null) {
                    keys.clear();
                }
            } catch (ClosedSelectorException closed) {
                // the selector was closed, so stop the loop
                log.info("Selector closed exception - stopping!");
                stop();
            } catch (CancelledKeyException cke) {
                // a selected key was cancelled before it could be processed
                log.finest("Key cancelled - skipping");
            } catch (Exception e) {
                try {
                    String msg = e.getMessage();
                    if (msg != null && msg.indexOf("Operation not permitted") > -1) {
                        log.fine("EPOLL: Operation not permitted Exception " + e);
                    } else {
                        log.log(Level.SEVERE, "Selector Exception - e=" + e, e);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        String msg = "SelectorEngine stopped.";
        log.fine(msg);
        SystemOut.info(SelectorEngine.class, "run", msg);
    }

    public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException {
        ISelectionKeyProxy proxy = null;
        synchronized (INTERESTOP_MONITOR) {
            selector.wakeup();
            SelectionKey key = channel.register(selector, op, attachment);
            proxy = new SelectionKeyProxy(this, key);
        }
        return proxy;
    }

    /**
     * Add an interest op to the channel represented by the passed
     * selection key.
     *
     * @return true if op added, false if not (e.g., cancelled)
     */
    public boolean addInterestOp(SelectionKey key, int op) {
        return changeInterestOps(key, op, true/* add */);
    }

    /**
     * Remove an interest op from the channel represented by the passed
     * selection key.
     *
     * @return true if op removed, false if not (e.g., cancelled)
     */
    public boolean removeInterestOp(SelectionKey key, int op) {
        return changeInterestOps(key, op, false/* add */);
    }

    /**
     * Add or remove an interest op from the channel represented by the passed
     * selection key.
     *
     * @param add true if we are adding ops, false if we are removing.
     * @return true if op changed, false if not (e.g., cancelled)
     */
    private boolean changeInterestOps(SelectionKey key, int op, boolean add) {
        if (key == null || !key.isValid()) {
            return false;
        }
        synchronized (INTERESTOP_MONITOR) {
            try {
                selector.wakeup();
                int ops = key.interestOps();
                if (add) {
                    ops = ops | op;
                } else {
                    ops = ops & (op ^ 0x7fffffff);
                }
                key.interestOps(ops);
            } catch (CancelledKeyException cke) {
                // Key is cancelled when client disconnects. So if we get some async
                // event for a client that's disconnected, we'll end up here. 
                log.finest("SelectorEngine - attempt to change ops on cancelled key");
                return false;
            } catch (NullPointerException npe) {
                log.finest("NPE changing interest ops...ignoring - key=" + key);
                return false;
            }
        }

        return true;
    }
}
