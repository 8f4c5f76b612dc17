package com.ixlatra.service;

import com.ixlatra.common.cpc.LogHandlerError;
import com.ixlatra.common.cpc.message.CPCLogMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.IDebugException;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Handler to collect up all the errors that occur within a specific time frame and then report them to the CPC.
 */

public class CPCLogHandler extends Handler {

    /**
     * Cached so that isLoggable can reject everything when the handler level is OFF; OFF is
     * Integer.MAX_VALUE, so the plain level comparison alone would still accept a record logged at
     * OFF.
     */
    private static final int offValue = Level.OFF.intValue();

    private static final Logger log = Logger.getLogger(CPCLogHandler.class.getName());

    /**
     * Upper bound, exclusive, of the random extra delay in milliseconds: 1800000 ms = 30 minutes.
     */
    private static final int MAX_DELAY = 1800000; // 30 minutes

    private final LorbeTecService app;

    private final Date creationDate = new Date();

    private final long interval;

    private int totalWarningCount;

    private int totalSevereCount;

    private long lastSendTimestamp = System.currentTimeMillis();

    /**
     * -1 means no delay has been drawn for the current reporting window; isExpired draws one
     * lazily and a periodic send resets it.
     */
    private long randomDelay = -1;

    private int warningCount;

    private int severeCount;

    private Map<Integer, LogHandlerError> errors = new HashMap<Integer, LogHandlerError>();

    public CPCLogHandler(LorbeTecService app, long interval) {
        this.app = app;
        this.interval = interval;
        setLevel(Level.WARNING);
    }

    public void close() throws SecurityException {}

    public void flush() {}

    /**
     * Synchronized because the counters and the error map are shared. Counting and grouping happen
     * before the connection check, so errors that occur while offline are still included in the
     * next periodic report.
     */
    public synchronized void publish(LogRecord record) {
        try {
            if (!isLoggable(record)) {
                return;
            }

            // Log the errors
            Level recordLevel = record.getLevel();
            if (Level.WARNING.equals(recordLevel)) {
                warningCount++;
                totalWarningCount++;
            } else if (Level.SEVERE.equals(recordLevel)) {
                severeCount++;
                totalSevereCount++;
            }

            Throwable thrown = record.getThrown();
            // thrown is never null here, because isLoggable rejects records without one. Errors
            // whose first 10 stack traces are equal share one entry, and so do unequal traces
            // whose hashes collide.
            int hashCode = getHashCode(thrown);
            LogHandlerError lhError = errors.get(hashCode);
            if (lhError == null) {
                // Create the LogHandlerError
                // NOTE: Don't pass in record here. We hold into it and don't really want to keep all the record
                // information in memory. Just the exception info.
                lhError = new LogHandlerError(thrown);
                errors.put(hashCode, lhError);
            }
            lhError.incrementCount();

            // Now check to see if we should send a report
            if (app.getPeer() == null) {
                return;
            }

            RemotePeer cpc = app.getPeer().getCPC();

            if (cpc == null || !cpc.isConnected()) {
                // no one to get the report
                return;
            }

            // A send-now report covers only this one error and leaves the counts, the error map
            // and the window untouched.
            boolean sendNow = thrown instanceof IDebugException && ((IDebugException) thrown).isSendNow();
            boolean expired = isExpired();

            if (expired || sendNow) {
                // Send the report message
                Object[] objects = new Object[] { app.getMyComputer(), app.getModel().getLicense(),
                        "Thread-" + record.getThreadID() };
                Date now = new Date();
                CPCLogMessage request = null;

                if (sendNow) {
                    final DebugException e = new DebugException("[Service] " + record.getMessage() + ", now=" + now,
                            thrown, objects);
                    request = new CPCLogMessage(record.getMessage(), getLevel(), e);
                    cpc.sendMessage(request);
                } else {
                    final String msg = "[Service]"
                            + " warningCount="
                            + warningCount
                            + ", severeCount="
                            + severeCount
                            + ", now="
                            + now
                            + ", lastSendTimestamp="
                            + new Date(lastSendTimestamp)
                            + ", creationDate="
                            + creationDate
                            + ", totalWarningCount="
                            + totalWarningCount
                            + ", totalSevereCount="
                            + totalSevereCount;
                    request = new CPCLogMessage(msg, getLevel(), new DebugException(msg, objects));
                    request.setErrors(new ArrayList<LogHandlerError>(errors.values()));

                    // Reset the counts
                    warningCount = 0;
                    severeCount = 0;
                    randomDelay = -1;
                    lastSendTimestamp = System.currentTimeMillis();
                    errors.clear();

                    // Now, send the message
                    cpc.sendMessage(request);
                }
            }
        } catch (PeerUnavailableException e) {
            log.fine("Peer unavailable when sending error report to CPC.");
        } catch (Throwable e) {
            log.warning("Unable to send error report to CPC, " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Generate a hash based on the 'to string' of the stack traces in the given Throwable.
     * The 'to string' of each stack trace is added until first the throwable is exhausted or
     * 10 stack traces are included, whichever comes first.
     * @param t throwable
     * @return hash of the first max level of 10 stack traces within given throwable
     */
    private int getHashCode(Throwable t) {
        // A null throwable always yields the same hash, so such records would all share one entry.
        final StringBuilder s = new StringBuilder();
        int count = 0;
        while (t != null && count < 10) {
            s.append(Arrays.asList(t.getStackTrace()));
            t = t.getCause();
            count++;
        }
        return s.toString().hashCode();
    }

    /**
     * Two-stage check. Once the interval has passed, a delay of 0-30 minutes is drawn once per
     * window and expiry then needs interval + delay. For example, an interval of 3600000 and a
     * delay of 600000 gives a first report 70 minutes after the last send.
     */
    private boolean isExpired() {
        long now = System.currentTimeMillis();
        boolean expired = (now - lastSendTimestamp) > interval;
        if (expired) {
            // Generate a random time 0 - 30 minutes to ADD to the interval
            if (randomDelay <= -1) {
                randomDelay = generateRandomDelay();
            }
            expired = (now - lastSendTimestamp) > (interval + randomDelay);
        }
        return expired;
    }

    private static long generateRandomDelay() {
        Random random = new Random();
        //Generate a uniformly distributed number between 0 (inclusive) and MAX_DELAY (exclusive)
        int randomDelay = random.nextInt(MAX_DELAY);
        return randomDelay;
    }

    /**
     * Accepts only records that carry a Throwable, at or above the handler level (WARNING from the
     * constructor), and not at OFF. The filter, if one is set, is consulted last.
     */
    public boolean isLoggable(LogRecord record) {
        final Throwable t = record.getThrown();
        if (t == null) {
            return false;
        }

        int levelValue = getLevel().intValue();
        if (record.getLevel().intValue() < levelValue || levelValue == offValue) {
            return false;
        }

        Filter filter = getFilter();
        if (filter == null) {
            return true;
        }

        return filter.isLoggable(record);
    }
}
