package com.renrilin.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides a generic way to create threads for doing stuff.
 */
public abstract class AWorker implements Runnable {

    private static final Logger log = Logger.getLogger(AWorker.class.getName());

    private String threadName;

    /**
     * Starts true and becomes false only while run() executes on the current worker thread, so a
     * never-started worker reports stopped.
     */
    private boolean stopped = true;

    private WorkerThread workerThread;

    /**
     * @param threadName The worker thread name.
     */
    public AWorker(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Get the worker thread name. The worker thread name is used to construct the thread name used for the AWorker.
     * 
     * @return The worker thread name.
     */
    public String getThreadName() {
        return threadName;
    }

    /**
     * Set the worker thread name.
     * 
     * @param threadName The worker thread name.
     */
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Check if the AWorker is currently in the running state.
     * 
     * @return true if the AWorker is still running; false otherwise.
     */
    public boolean isRunning() {
        // On the worker's own thread the answer comes from that thread's flag, not the latest one.
        // After a restart, an old thread sees false and winds down while the new thread keeps
        // running.
        WorkerThread wt = getCurrentWorkerThread();
        if (wt != null) {
            return wt.running;
        }

        // From any other thread this reports the most recently started thread, and false if
        // start() was never called.
        return (workerThread != null) ? workerThread.running : false;
    }

    /**
     * Checks if the current running thread is a WorkerThread and it owns this AWorker instance.
     * 
     * @return The WorkerThread running this AWorker instance or null if not a WorkerThread owned by this AWorker.
     */
    private WorkerThread getCurrentWorkerThread() {
        if (Thread.currentThread() instanceof WorkerThread) {
            WorkerThread wt = (WorkerThread) Thread.currentThread();
            // A WorkerThread built for another AWorker does not count, so run() cannot be driven
            // by another worker's thread.
            if (wt.owner.equals(this)) {
                return wt;
            }
        }

        return null;
    }

    /**
     * Checks if the AWorker has stopped executing. This is a better indicator than {@link #isRunning()} since the
     * caller is sure this AWorker has completed it completely if this method returns true.
     * 
     * @return true if the AWorker is no longer executing; false otherwise.
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * This is the method where the actual work is to be performed. That is, it is the implementation that will be
     * invoked from the thread's run() method. The throws clause of this method specifies Throwable so subclasses don't
     * have to implement the try/catch within their doWork(). In that case, just re-throw the exception here.
     * <p>
     * The execution of doWork() and handleException(Exception e) are nested for the life of the thread. That is, the
     * thread will keep calling doWork() and passing exceptions (if thrown) to handleException(). An example
     * implementation of the doWork() method might look like something like this:
     * 
     * <pre>
     *             public void doWork() throws InterruptedException {
     *                 synchronized(this) {
     *                     while (!pinged) {
     *                         wait();
     *                     }
     *                     pinged = true;
     *                 }
     *             }
     * </pre>
     * 
     * @throws Throwable Thrown if something goes wrong. If exception handling is within the method, then it doesn't need
     * to actually throw anything.
     */
    protected abstract void doWork() throws Throwable;

    /**
     * An opportunity to perform action on any Throwable that is thrown while the worker thread is running. This method
     * should return true to have the worker thread call {@link #doWork()} again, or false if the thread should exit.
     * The typical implementation of this should be :
     * <ol>
     * <li>try to ignore or handle the throwable</li>
     * <li>if it can be handled and can continue, return true, otherwise,</li>
     * <li>return false and <code>stop()</code>.</li>
     * </ol>
     * or, more simply,
     * <ol>
     * <li>try to ignore or handle the throwable</li>
     * <li>if handled, return true,</li>
     * <li>if not handled, call <code>stop()</code> and return false.</li>
     * </ol>
     * <p>
     * If this method was only ever called once in the life of the thread, you could call the stop() method, consume the
     * exception and return false. However, if there are multiple throwables thrown, implementing this method this way
     * ensures that calling stop() doesn't happen until it absolutely needs to be stopped due to an unhandled exception.
     * 
     * @param throwable The thrown exception generated while the AWorker is running.
     * @return true if the AWorker should continue running; false if the AWorker should stop running and execution
     * should return from the worker thread executing method.
     */
    protected abstract boolean handleException(Throwable throwable);

    /**
     * Called by run() before beginning execution of work in the loop.
     * 
     * @throws Exception If the initialization fails.
     */
    protected void initialize() throws Exception {}

    /**
     * Called by run() AFTER the worker exits the running loop after {@link #doWork()}.
     * 
     * @throws Exception If the finish fails.
     */
    protected void finish() throws Exception {}

    ////////////////////////////////////////
    // .
    // WorkerThread.
    // .
    ////////////////////////////////////////

    /**
     * The method to be run in the thread.
     */
    public final void run() {
        // Only the thread created by the latest start() may do the work. A direct call to run()
        // from another thread returns at once and leaves stopped untouched. So does an older
        // thread that start() replaced before it got here.
        WorkerThread wt = getCurrentWorkerThread();
        if ((wt == null) || !wt.equals(workerThread)) {
            return;
        }

        stopped = false;

        // Call the initialize method and handle any exceptions
        try {
            // The result of handleException is ignored for initialize(), so the loop runs even if
            // initialization failed.
            this.initialize();
        } catch (Throwable t) {
            handleException(t);
        }

        // Reads this thread's own flag. stop() or a new start() ends the loop only after the
        // current doWork() returns or is woken.
        while (wt.running) {
            try {
                doWork();
            } catch (Throwable t) {
                // Returning false leaves the loop at once; finish() still runs afterwards.
                if (!handleException(t)) break;
            }
        }

        // Call the finish method and handle any exceptions
        try {
            this.finish();
        } catch (Throwable t) {
            // As with initialize(), the handler's return value has no effect here.
            handleException(t);
        }

        // Set the stopped flag to true when our thread has finished running ONLY if we weren't
        // set as running again from some external event. OR since it's possible to run this
        // thread instance in other ways besides through the WorkerThread, might be running
        // this method in the current thread still, so don't allow the override of the stopped
        // flag if we aren't running in the WorkerThread.
        synchronized (this) {
            if (wt.equals(workerThread)) {
                // Skipped when start() has since replaced this thread. That way the old thread
                // finishing does not overwrite the new thread's stopped=false.
                stopped = true;

                if (log.isLoggable(Level.FINER)) log.finer("AWorker stopped " + this);
            }
        }
    }

    /**
     * Start the AWorker on a new thread as a non-daemon thread with normal priority.
     */
    public void start() {
        start(false);
    }

    /**
     * Start the AWorker on a new thread with normal priority.
     * 
     * @param daemon If the Worker thread should be a daemon thread or not.
     */
    public void start(boolean daemon) {
        start(daemon, Thread.NORM_PRIORITY);
    }

    /**
     * Start the AWorker on a new Thread.
     * 
     * @param daemon If the Worker thread should be a daemon thread or not.
     * @param threadPriority The priority of the running thread.
     */
    public void start(boolean daemon, int threadPriority) {
        // Make sure our workerThread is stopped
        stop();

        // Create and start the new worker thread
        synchronized (this) {
            workerThread = new WorkerThread(this);
        }
        // The previous thread is only told to stop, not joined, so it may still be finishing
        // doWork() while this one starts. The name is fixed at start time, e.g. "W12345_Test"; a
        // later setThreadName() does not rename it.
        workerThread.setName("W" + workerThread.hashCode() + "_" + threadName);
        workerThread.setDaemon(daemon);
        workerThread.setPriority(threadPriority);
        workerThread.start();
    }

    /**
     * Stop the thread, and wake it up if it's asleep. Setting running to false will make the thread exit when it wakes
     * up.
     */
    public void stop() {
        if (workerThread != null) {
            // Only the current thread is signalled, and it ends after its current doWork()
            // returns.
            workerThread.running = false;
        }

        // Wakes only code waiting on this AWorker's monitor. Sleeps or waits on other objects run
        // to their end; interrupt() reaches those.
        wakeup();
    }

    /**
     * Wake up any waiting/sleeping threads for this AWorker.
     */
    public void wakeup() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Sends an interrupt to the WorkerThread.
     */
    protected void interrupt() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    /**
     * Used to determine if {@link #interrupt()} was called on the WorkerThread.
     * 
     * @return false if the WorkerThread hasn't been interrupted or if the AWorker has never been started
     */
    protected boolean isInterrupted() {
        return (workerThread != null) ? workerThread.isInterrupted() : false;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("threadName = ").append(threadName);
        buffer.append(", stopped = ").append(stopped);
        if (workerThread != null) {
            buffer.append(", running = ").append(workerThread.running);
            buffer.append(", thread.isDaemon = ").append(workerThread.isDaemon());
            buffer.append(", thread.isAlive = ").append(workerThread.isAlive());
            buffer.append(", thread = ").append(workerThread);
        }
        buffer.append("]");

        return buffer.toString();
    }

    ////////////////////////////////////////
    // .
    // Private Classes.
    // .
    ////////////////////////////////////////

    /**
     * WorkerThread makes it possible to detect which Thread is actually running this AWorker, so that run() can check
     * the running flag of its own thread through getCurrentWorkerThread().
     */
    private class WorkerThread extends Thread {

        /** Thread state. */
        private volatile boolean running;

        /** The AWorker that owns this thread. */
        private final AWorker owner;

        /**
         * @see java.lang.Thread#Thread(java.lang.Runnable)
         */
        public WorkerThread(AWorker owner) {
            // Passing the owner as the Runnable makes Thread.run() call AWorker.run() on this
            // thread.
            super(owner);
            this.owner = owner;
        }

        /**
         * Start the Runnable.
         * 
         * @see java.lang.Thread#start()
         */
        public synchronized void start() {
            // Set before the thread starts so run() sees true on its first loop check.
            running = true;
            super.start();
        }

    }

    ////////////////////////////////////////
    // .
    // Test Methods.
    // .
    ////////////////////////////////////////

    public static void main(String[] args) {
        // Exercises restart: each start() stops the previous thread. The back-to-back stop/start
        // pairs check that an old thread exits without clearing the new one's state.
        final TestWorker worker = new TestWorker("Test");
        worker.start();
        delay(3000);
        worker.start();
        delay(2000);
        worker.stop();
        worker.start();
        worker.stop();
        worker.start();
        delay(4000);
        worker.stop();

        System.out.println("worker=" + worker);
    }

    private static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * For testing.
     */
    private static class TestWorker extends AWorker {

        /**
         * @see com.renrilin.utils.AWorker#AWorker(java.lang.String)
         */
        public TestWorker(String threadName) {
            super(threadName);
        }

        /**
         * @throws Exception
         * @see com.renrilin.utils.AWorker#doWork()
         */
        protected void doWork() throws Exception {
            System.out.println("DO WORK");
            synchronized (this) {
                // Timed wait on this monitor, so stop() through notifyAll() ends it early instead
                // of after the full second.
                wait(1000);
            }
        }

        /**
         * @see com.renrilin.utils.AWorker#handleException(java.lang.Throwable)
         */
        protected boolean handleException(Throwable e) {
            // Always continue; only stop() ends this worker.
            return true;
        }
    }
}
