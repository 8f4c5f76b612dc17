/*
 * Controls one Windows service by name through the jniwrapper ServiceManager. open must succeed
 * before close, start or stop, since those use the service handle it sets; only getCurrentStatus
 * tolerates an unopened handle. start and stop run the blocking state change on a daemon thread
 * and make the caller wait on that thread's monitor for at most the given timeout. The worker and
 * the caller share the running flag, which decides the result.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.interfaces.IServiceControl;
import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for controlling windows services.
 */
public class Win32ServiceControl implements IServiceControl {

    private static final Logger log = Logger.getLogger(Win32ServiceControl.class.getName());

    private final ServiceManager serviceManager = new ServiceManager();
    private Service service;
    private final String serviceName;
    private boolean running = false;

    public Win32ServiceControl(String name) {
        serviceName = name;
    }

    public boolean open() {
        try {
            log.finer("Opening connection to " + serviceName);
            // Any exception is reported as false rather than thrown, and service keeps its earlier
            // value.
            service = serviceManager.open(serviceName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean close() {
        log.finer("Closing connection to " + serviceName);
        return service.close();
    }

    public String getCurrentStatus() {
        if (service != null) {
            // Only two states are reported: any state other than RUNNING reads as "notRunning".
            return service.getCurrentState().equals(Service.CurrentState.RUNNING) ? "running" : "notRunning";
        } else {
            return "notRunning";
        }
    }

    public boolean start(long timeout) {
        // An already running service returns true at once without starting a thread.
        if (service.getCurrentState().equals(Service.CurrentState.RUNNING)) {
            log.finer("Service already running, returning");
            running = true;
        } else {
            running = false;
            Thread t = new Thread() {

                @Override
                public void run() {
                    try {
                        log.fine("Starting service " + serviceName);
                        service.start();
                        // waitState blocks until the service reports RUNNING. running turns true
                        // only after that, so any exception leaves it false.
                        service.waitState(Service.CurrentState.RUNNING);
                        running = true;
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Unable to start LorbeTecService (normal in dev env), " + e.getMessage());
                    }
                    // Inside run, this is the Thread object t, the same monitor the caller waits
                    // on below.
                    synchronized (this) {
                        this.notifyAll();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            try {
                // Checking running while holding t's lock skips the wait when the worker has
                // already succeeded. Otherwise wait returns on the worker's notify or after
                // timeout milliseconds, and a timeout of 0 waits with no limit. If the timeout
                // expires first, the method returns false while the daemon thread keeps going.
                synchronized (t) {
                    if (!running) {
                        t.wait(timeout);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the method then returns whatever state running holds.
                Thread.currentThread().interrupt();
                log.severe("Thread interrupted while waiting for service to start");
            }
        }
        return running;
    }

    public boolean stop(long timeout) {
        if (service.getCurrentState().equals(Service.CurrentState.STOPPED)) {
            log.finer("Service already stopped, returning");
            running = false;
        } else {
            // Mirrors start: running is assumed true until the worker sees STOPPED, and the method
            // returns !running, so true means the service stopped within the timeout.
            running = true;
            Thread t = new Thread() {

                @Override
                public void run() {
                    try {
                        log.fine("Stopping service " + serviceName);
                        service.stop();
                        service.waitState(Service.CurrentState.STOPPED);
                        running = false;
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Error while stopping service", e);
                    }
                    synchronized (this) {
                        this.notifyAll();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            try {
                synchronized (t) {
                    if (running) {
                        t.wait(timeout);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.severe("Thread interrupted while waiting for service to stop");
            }
        }
        return !running;
    }
}
