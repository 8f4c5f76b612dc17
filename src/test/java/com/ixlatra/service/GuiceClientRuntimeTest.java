/*
 * Starts a ClientServiceManager and runs small commands through its runtime. The tests check which
 * commands authorization and feature toggles let through, that an AuthScope instance lives for one
 * authorization, and which startup jobs run. tearDown stops the manager and resets the shared
 * state, the toggle property and the ran list, so tests do not see each other's results.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.featuretoggle.AssociatedFeature;
import com.renrilin.featuretoggle.FeatureToggleDisabledException;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.NotAuthorizedException;
import com.renrilin.service.ServiceStartupJob;
import com.google.inject.AbstractModule;
import com.google.inject.ProvisionException;
import com.google.inject.multibindings.Multibinder;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The client runtime runs a command through the feature and authorization checks, with its members
 * injected by the service manager's injector.
 */
public class GuiceClientRuntimeTest {

    /**
     * Static so the Job instances bound in the injector can write to it; cleared after each test.
     */
    static final List<String> ran = new ArrayList<>();

    private ClientServiceManager manager;

    /**
     * Scoped to one authorization: a single instance while authorized, none outside it, and a new
     * one after the next authorize.
     */
    @AuthScope
    static class Session {
    }

    /**
     * Has no NoAuthRequired annotation, so the runtime refuses it unless authorized. exec returns
     * "hello true" only if the injector filled session.
     */
    static class GreetCmd extends ClientCmd<String> {
        @Inject
        Session session;

        @Override
        public String exec() {
            return "hello " + (session != null);
        }
    }

    @NoAuthRequired
    static class StatusCmd extends ClientCmd<String> {
        @Override
        public String exec() {
            return "up";
        }
    }

    @NoAuthRequired
    @AssociatedFeature("testFeature")
    static class ToggledCmd extends ClientCmd<String> {
        @Override
        public String exec() {
            return "toggled";
        }
    }

    static class Job implements ServiceStartupJob {
        private final String name;
        private final boolean whenDeauthorized;

        Job(String name, boolean whenDeauthorized) {
            this.name = name;
            this.whenDeauthorized = whenDeauthorized;
        }

        @Override
        public boolean include(boolean deauth) {
            // With deauth false, every job is included; with deauth true, only jobs built with
            // whenDeauthorized true are included.
            return !deauth || whenDeauthorized;
        }

        @Override
        public void run() {
            // The job named failing throws, to show that one failing job does not stop the others.
            if (name.equals("failing")) {
                throw new IllegalStateException("job fails");
            }
            ran.add(name);
        }
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.stop();
        }
        // Removes the toggle so the feature is enabled again for the next test, as it is when the
        // property is unset.
        System.clearProperty("featureToggle.testFeature");
        ran.clear();
    }

    @Test
    public void runsCommandWhenAuthorizedAndRefusesItOtherwise() throws Exception {
        manager = new ClientServiceManager();
        // start(false) starts the runtime without authorization, so GreetCmd is refused while
        // StatusCmd runs.
        manager.start(false);
        IClientRuntimeService runtime = manager.getRuntime();
        assertTrue(runtime.isRunning());

        try {
            runtime.run(new GreetCmd());
            fail("ran without authorization");
        } catch (NotAuthorizedException expected) {
        }
        assertEquals("up", runtime.run(new StatusCmd()));

        manager.authorize();
        assertEquals("hello true", runtime.run(new GreetCmd()));
        assertEquals("hello true", runtime.runAsync(new GreetCmd()).get(5, TimeUnit.SECONDS));

        manager.deauthorize();
        try {
            // When the manager is not authorized, runAsync throws at once instead of returning a
            // failing future.
            runtime.runAsync(new GreetCmd());
            fail("queued without authorization");
        } catch (NotAuthorizedException expected) {
        }
    }

    @Test
    public void authScopeKeepsOneInstancePerAuthorization() {
        manager = new ClientServiceManager();
        manager.start(true);
        Session first = manager.getInstance(Session.class);
        assertSame(first, manager.getInstance(Session.class));

        manager.deauthorize();
        try {
            // Outside an authorization the scope refuses to provide an instance, which Guice
            // reports as ProvisionException.
            manager.getInstance(Session.class);
            fail("scoped instance outside the authorization");
        } catch (ProvisionException expected) {
        }
        manager.authorize();
        assertNotSame(first, manager.getInstance(Session.class));
    }

    @Test
    public void disabledFeatureRefusesItsCommand() throws Exception {
        manager = new ClientServiceManager();
        manager.start(false);
        assertEquals("toggled", manager.getRuntime().run(new ToggledCmd()));
        System.setProperty("featureToggle.testFeature", "false");
        try {
            manager.getRuntime().run(new ToggledCmd());
            fail("ran a disabled feature");
        } catch (FeatureToggleDisabledException expected) {
        }
    }

    @Test
    public void startupJobsRunByAuthorizationAndPastAFailure() {
        manager = new ClientServiceManager(new AbstractModule() {
            @Override
            protected void configure() {
                Multibinder<ServiceStartupJob> jobs = Multibinder.newSetBinder(binder(), ServiceStartupJob.class);
                // Multibinder keeps the order of bindings, and the list comparisons below rely on
                // that order.
                jobs.addBinding().toInstance(new Job("failing", true));
                jobs.addBinding().toInstance(new Job("always", true));
                jobs.addBinding().toInstance(new Job("authorizedOnly", false));
            }
        });
        manager.start(false);
        // Starting unauthorized runs only the jobs built with whenDeauthorized true: failing
        // throws, and always still runs after it.
        assertEquals(List.of("always"), ran);
        ran.clear();
        manager.runStartupJobs(false);
        // runStartupJobs(false) includes every job: failing throws again, and always and
        // authorizedOnly both run.
        assertEquals(List.of("always", "authorizedOnly"), ran);
    }
}
