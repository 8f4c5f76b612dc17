package com.ixlatra.service;

import com.ixlatra.service.event.ServiceReadyEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.IPlatformService;
import com.renrilin.service.ServiceStartupJob;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ServiceManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Makes the injector of the service's newer pieces and runs their life: the platform services
 * (always), the startup jobs (once, at start), and the authorized services (from
 * authorization to deauthorization, in {@link AuthScope}). The client runtime asks it whether the
 * computer is authorized and has it inject the commands.
 */
public class ClientServiceManager {
    private static final Logger log = LoggerFactory.getLogger(ClientServiceManager.class, "CSM:: ");
    private static final long STOP_SECONDS = 30;

    private final AuthorizationScope authScope = new AuthorizationScope();
    private final Injector injector;
    private final GuiceClientRuntime runtime;
    private ServiceManager platformServices;
    private ServiceManager authorizedServices;
    private volatile boolean authorized;

    public ClientServiceManager(Module... modules) {
        List<Module> all = new ArrayList<>(Arrays.asList(modules));
        all.add(0, new CoreModule());
        this.injector = Guice.createInjector(all);
        this.runtime = injector.getInstance(GuiceClientRuntime.class);
        this.runtime.init(this);
    }

    /**
     * Start the platform services, run the startup jobs, and authorize when the computer is
     * authorized.
     */
    public void start(boolean authorized) {
        Set<IPlatformService> services = injector.getInstance(Key.get(new TypeLiteral<Set<IPlatformService>>() {
        }));
        log.info("STARTING {} platform services", services.size());
        platformServices = new ServiceManager(services);
        platformServices.startAsync().awaitHealthy();
        runStartupJobs(!authorized);
        if (authorized) {
            authorize();
        }
        log.info("STARTED");
    }

    /**
     * The service has started: tell the services on the event bus.
     */
    public void serviceReady() {
        log.info("Service ready");
        injector.getInstance(EventBus.class).post(new ServiceReadyEvent());
    }

    /**
     * Run the startup jobs that take part in this start; a failing job is logged and the others
     * run.
     */
    void runStartupJobs(boolean deauth) {
        for (ServiceStartupJob job : injector.getInstance(Key.get(new TypeLiteral<Set<ServiceStartupJob>>() {
        }))) {
            String name = job.getClass().getSimpleName();
            if (!job.include(deauth)) {
                log.info("SKIP startup job {}, not for this start (deauth={})", name, deauth);
                continue;
            }
            log.info("Running startup job {}", name);
            try {
                job.run();
                log.info("Finished startup job {}", name);
            } catch (Exception e) {
                log.warn("Startup job {} failed", name, e);
            }
        }
    }

    /**
     * Enter the authorization: commands that need it may run, the authorized services start.
     */
    public synchronized void authorize() {
        if (authorized) {
            return;
        }
        authScope.enter();
        authorized = true;
        Set<IAuthorizedService> services = injector.getInstance(Key.get(new TypeLiteral<Set<IAuthorizedService>>() {
        }));
        if (!services.isEmpty()) {
            authorizedServices = new ServiceManager(services);
            authorizedServices.startAsync();
        }
        log.info("AUTHORIZED, starting {} authorized services", services.size());
    }

    /**
     * Leave the authorization: the authorized services stop and their instances are dropped.
     */
    public synchronized void deauthorize() {
        if (!authorized) {
            return;
        }
        authorized = false;
        stopAuthorizedServices();
        authScope.exit();
        for (IPlatformService service : injector.getInstance(Key.get(new TypeLiteral<Set<IPlatformService>>() {
        }))) {
            try {
                service.deauthorize();
            } catch (Exception e) {
                log.warn("{} failed to deauthorize", service, e);
            }
        }
        log.info("DEAUTHORIZED");
    }

    private void stopAuthorizedServices() {
        if (authorizedServices != null) {
            try {
                authorizedServices.stopAsync().awaitStopped(STOP_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.warn("Authorized services did not stop in time", e);
            }
            authorizedServices = null;
        }
    }

    public synchronized void stop() {
        authorized = false;
        stopAuthorizedServices();
        authScope.exit();
        if (platformServices != null) {
            try {
                platformServices.stopAsync().awaitStopped(STOP_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.warn("Platform services did not stop in time", e);
            }
        }
        injector.getInstance(ScheduledExecutorService.class).shutdownNow();
        log.info("STOPPED");
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void injectMembers(Object instance) {
        injector.injectMembers(instance);
    }

    Injector getInjector() {
        return injector;
    }

    public <T> T getInstance(Class<T> type) {
        return injector.getInstance(type);
    }

    public GuiceClientRuntime getRuntime() {
        return runtime;
    }

    /**
     * The bindings every injector of the service has: the scope, the runtime, the event bus and a
     * scheduler, and the sets of services, jobs and upgrades that the other modules add to.
     */
    private class CoreModule extends AbstractModule {
        @Override
        protected void configure() {
            bindScope(AuthScope.class, authScope);
            bind(ClientServiceManager.class).toInstance(ClientServiceManager.this);
            bind(IClientRuntimeService.class).to(GuiceClientRuntime.class);
            bind(IApiClientRuntime.class).to(GuiceClientRuntime.class);
            Multibinder.newSetBinder(binder(), IPlatformService.class).addBinding().to(GuiceClientRuntime.class);
            Multibinder.newSetBinder(binder(), IAuthorizedService.class);
            Multibinder.newSetBinder(binder(), ServiceStartupJob.class);
        }

        @Provides
        @Singleton
        EventBus eventBus() {
            return new EventBus("service");
        }

        @Provides
        @Singleton
        ScheduledExecutorService scheduler() {
            return Executors.newScheduledThreadPool(2,
                    new ThreadFactoryBuilder().setNameFormat("SCHED %d").setDaemon(true).build());
        }
    }
}
