package com.ixlatra.service;

import com.renrilin.core.CommandException;
import com.renrilin.featuretoggle.FeatureToggleDisabledException;
import com.renrilin.featuretoggle.FeatureToggles;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.runtime.UnableToExecuteException;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.BaseClientCmd;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.NotAuthorizedException;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executes client commands on a bounded thread pool, either inline on the caller's thread or
 * queued. Every command passes the feature-toggle and authorization checks and gets member
 * injection before it runs.
 */
@Singleton
public class GuiceClientRuntime extends AbstractService implements IClientRuntimeService, IApiClientRuntime {
    private static final Logger log = LoggerFactory.getLogger(GuiceClientRuntime.class, "CMD:: ");

    private ClientServiceManager clientServiceManager;

    private final ThreadPoolExecutor executor;

    @PropertyContainer
    public static final class Properties {
        @Property(name = "clientRuntime-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the client runtime executor")
        static final IntProperty INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "clientRuntime-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the client runtime executor")
        static final IntProperty MAX_THREAD_COUNT = IntProperty.create();

        /**
         * This is the keep-alive time for idle threads beyond the initial thread count step up to max-threads,
         * then scaling back to init-thread-count.
         */
        @Property(name = "clientRuntime-keepAlive", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the client runtime executor")
        static final TimeProperty KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);

        @Property(name = "clientRuntime-queueSize", defaultValue = "2048", requiresRestart = true)
        @PropertyDescription("Size of queue used by the client runtime executor")
        static final IntProperty QUEUE_SIZE = IntProperty.create();

        private Properties() {
        }
    }

    public GuiceClientRuntime() {
        int init = Properties.INIT_THREAD_COUNT.getValue();
        int max = Properties.MAX_THREAD_COUNT.getValue();
        TimeUnit keepAliveUnits = TimeUnit.SECONDS;
        long keepAlive = Properties.KEEP_ALIVE_SECONDS.getValue(keepAliveUnits);
        int queueSize = Properties.QUEUE_SIZE.getValue();
        // The queue is bounded, so ThreadPoolExecutor only adds threads beyond the core count once
        // the queue is full. With the defaults of 1 initial and 4 max threads, extra threads
        // appear only after 2048 commands are waiting.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(queueSize);
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        builder.setNameFormat("CMD %1$d");
        // Daemon threads do not keep the JVM alive at exit, so queued commands may be dropped
        // then.
        builder.setDaemon(true);
        // When the queue is full and all max threads are busy, or after shutdown, submit throws
        // RejectedExecutionException. _runAsync turns that into UnableToExecuteException.
        ThreadPoolExecutor.AbortPolicy abortPolicy = new ThreadPoolExecutor.AbortPolicy();
        this.executor = new ThreadPoolExecutor(init, max, keepAlive, keepAliveUnits, queue, builder.build(),
                abortPolicy);
        log.info(
                "CREATED client runtime -- initialThreadCount={}, maxThreadCount={}, keepAlive={}s, queueSize={}",
                init, max, keepAlive, queueSize);
    }

    /**
     * Must be called before any command is run.
     */
    public void init(ClientServiceManager clientServiceManager) {
        // checkAuthorized and injectMembers dereference clientServiceManager, so running or
        // injecting before this call fails with a NullPointerException.
        this.clientServiceManager = clientServiceManager;
    }

    @Override
    protected void doStart() {
        Stopwatch sw = Stopwatch.createStarted();
        log.debug("Starting client runtime.");
        // Core threads are created up front so the first queued command does not pay for thread
        // creation.
        this.executor.prestartAllCoreThreads();
        log.info("STARTED client runtime in {}.", sw);
        notifyStarted();
    }

    @Override
    protected void doStop() {
        if (this.executor != null) {
            log.debug("Stopping client runtime.");
            Stopwatch sw = Stopwatch.createStarted();
            // shutdown stops new submissions but lets queued commands finish. It does not wait for
            // them, so the logged time covers only starting the shutdown.
            this.executor.shutdown();
            log.info("STOPPED client runtime in {}.", sw);
        }
        notifyStopped();
    }

    @Override
    public <T> T run(final ApiClientCmd<T> command) throws CommandException {
        return _run(command);
    }

    @Override
    public <T> Future<T> runAsync(final ApiClientCmd<T> command) throws CommandException {
        return _runAsync(command);
    }

    @Override
    public <T> T run(final ClientCmd<T> command) throws CommandException {
        return _run(command);
    }

    @Override
    public <T> Future<T> runAsync(final ClientCmd<T> command) throws CommandException {
        return _runAsync(command);
    }

    public void injectMembers(Object instance) {
        // Same injector used for commands in _run.
        clientServiceManager.injectMembers(instance);
    }

    /**
     * Execute the command and return the result
     */
    private <T> T _run(final BaseClientCmd<T> command) throws CommandException {
        Stopwatch sw = Stopwatch.createStarted();
        log.trace("{}:: STARTED - {}", command.getClass().getSimpleName(), command.getClass().getPackage());
        try {
            // The order matters: a disabled or unauthorized command is rejected before it is
            // injected or executed. In the async path this runs on the worker thread, so
            // authorization is checked again at run time.
            checkFeatureEnabled(command);
            checkAuthorized(command);
            clientServiceManager.injectMembers(command);
            return command.exec();
        } finally {
            // Runs on failure too, so every STARTED trace has a matching FINISHED.
            log.trace("{}:: FINISHED in {} - {}", command.getClass().getSimpleName(), sw,
                    command.getClass().getPackage());
        }
    }

    /**
     * Queue up the command for execution and return a reference to the Future
     * if tracking is necessary for cancel functionality.
     */
    private <T> Future<T> _runAsync(final BaseClientCmd<T> command) throws CommandException {
        // Inside the anonymous Callable, "this" is the Callable itself, so the runtime is captured
        // here.
        final GuiceClientRuntime self = this;
        log.trace("{}:: QUEUING - {}", command.getClass().getSimpleName(), command.getClass().getPackage());
        // check authorization before queuing so an unauthorized command is rejected to the caller right away
        checkAuthorized(command);
        try {
            // Exceptions thrown by the command do not reach this caller. They surface from
            // Future.get wrapped in an ExecutionException.
            return executor.submit(new Callable<T>() {
                public T call() throws Exception {
                    return self._run(command);
                }
            });
        } catch (RejectedExecutionException ree) {
            throw new UnableToExecuteException("Problem trying to execute command " + command.getClass().getName(), ree);
        }
    }

    private void checkFeatureEnabled(BaseClientCmd<?> command) throws FeatureToggleDisabledException {
        if (FeatureToggles.isAssociatedFeatureDisabled(command.getClass(), "Failing command")) {
            throw new FeatureToggleDisabledException(command.getClass());
        }
    }

    private void checkAuthorized(BaseClientCmd<?> command) throws NotAuthorizedException {
        NoAuthRequired annotation = command.getClass().getAnnotation(NoAuthRequired.class);

        // Commands whose class carries @NoAuthRequired run regardless of the manager's
        // authorization state.
        if (annotation == null && !clientServiceManager.isAuthorized()) {
            throw new NotAuthorizedException(command);
        }
    }
}
