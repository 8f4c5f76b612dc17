package com.ixlatra.service.ui;

import com.ixlatra.service.ui.client.ClientReceiverAdaptor;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.IUIConnectCheckMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tests to see if the UIClient is able to connect to LorbeTec. It runs independently from everything else so as to
 * not interfere with normal operations.
 */
public class UIConnectCheckTimerTask extends TimerTask {
    /**
     * Named logger so this check's output can be filtered separately.
     */
    private static final Logger log = Logger.getLogger("UIConnectCheck");

    private final ILocation location;
    private ServiceClient uiClient;
    /**
     * Starts at 1 so the first printed check is #1.
     */
    private int checks = 1;
    private int failed = 0;
    /**
     * Set when an attempt starts. Cleared only by a status response or by debug().
     */
    private volatile boolean connecting; // only try one connect at a time

    public UIConnectCheckTimerTask(ILocation location) {
        this.location = location;
    }

    /*
     * (non-Javadoc)
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
        // A run that finds the previous attempt still pending counts it as a failure. debug()
        // stops that client, so the next run starts a fresh attempt.
        if (!connecting) {
            System.out.println("UIConnectCheck #" + checks);
            if (log.isLoggable(Level.FINE)) {
                log.fine("UIConnectCheck #" + checks);
            }
            checks++;
            connecting = true;
            // A new client for each attempt; the previous one was already stopped and dropped.
            uiClient = new ServiceClient("CHECK", new UIConnectCheckReceiver(), location);
            try {
                uiClient.connect(IUIConnectCheckMessage.class);
            } catch (IOException e) {
                log.log(Level.WARNING, e.getMessage(), e);
                debug();
            }
        } else {
            debug();
        }
    }

    /**
     * Logs a thread dump, both attached to the exception and as plain text. failed counts
     * consecutive failures and only resets on a status response.
     */
    private void debug() {
        StringBuilder sb = ThreadUtils.dumpThreads(true);
        DebugException e = new DebugException("Unable to connect to the local backup engine.",
            new Object[] { sb.toString() });
        log.log(Level.WARNING, e.getMessage(), e);
        log.log(Level.WARNING, sb.toString());

        ServiceClient client;
        int count;
        synchronized (this) {
            if (!connecting) {
                return; // a status response already ended this attempt
            }
            failed++;
            count = failed;
            client = uiClient;
            uiClient = null;
            connecting = false;
        }
        if (client != null) {
            client.stop();
        }

        System.out.println("  UIConnectCheck FAILED!  failed=" + count);
        if (log.isLoggable(Level.FINE)) {
            log.fine("  UIConnectCheck FAILED!  failed=" + count);
        }
    }

    public class UIConnectCheckReceiver extends ClientReceiverAdaptor {
        @Override
        public void connected() {
            System.out.println("  UIConnectCheck connected, sending status");
            if (log.isLoggable(Level.FINE)) {
                log.fine("  UIConnectCheck connected, sending status");
            }
            // fetch some status so we know we have enough of a loop
            ServiceClient client;
            synchronized (UIConnectCheckTimerTask.this) {
                client = uiClient;
            }
            if (client != null) {
                client.getApplicationStatus();
            }
        }

        /**
         * We received a status response so if we get this far, our test was a success.
         *
         * @param message
         */
        @Override
        public void receiveMessage(StatusResponseMessage message) {
            System.out.println("  UIConnectCheck received status, SUCCESS!");
            if (log.isLoggable(Level.FINE)) {
                log.fine("  UIConnectCheck received status, SUCCESS!");
            }
            // Success resets the consecutive failure count and allows the next attempt.
            ServiceClient client;
            synchronized (UIConnectCheckTimerTask.this) {
                failed = 0;
                client = uiClient;
                uiClient = null;
                connecting = false;
            }
            if (client != null) {
                client.stop();
            }
        }
    }

    /**
     * Test this class without all of the LorbeTec service stuff.
     *
     * @param args
     * @throws InterruptedException
     */
    public static void main(String[] args) throws InterruptedException {
        ILocation location = new Location("localhost", 4343);

        // The timer thread is a daemon, so the main thread blocks in wait() to keep the JVM alive.
        // The first check runs after 20 s, then one every 20 s.
        Timer timer = new Timer("UIConnectCheck", true);
        timer.schedule(new UIConnectCheckTimerTask(location), 20 * 1000, 20 * 1000);

        synchronized (timer) {
            timer.wait();
        }
    }
}
