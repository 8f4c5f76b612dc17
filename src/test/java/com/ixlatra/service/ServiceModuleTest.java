/*
 * Tests that a ClientServiceManager built on a ServiceModule creates the expected startup jobs,
 * upgrade steps, authorized services and console commands, and that device migration events and
 * settings move the backup archive's preservation end. setUp points four cps.* system properties
 * at temp folders and loads a ServiceModel from a service.xml there. It then wraps config, model
 * and a DownloadManager in a reflective CPService proxy and hands it to the manager. Each test
 * reaches its pieces through the manager's injector or getInstance, and tests that need running
 * services call start first. tearDown stops the manager and clears the properties.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.command.ServiceCommandCmd;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.IUpgrade;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingScope;
import com.lorbetec.service.migration.DeviceMigrationService;
import com.lorbetec.service.migration.ProactiveMigrationCompletedEvent;
import com.lorbetec.service.settings.SettingValue;
import com.google.common.eventbus.EventBus;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's injector makes its jobs, upgrade steps, authorized services and console commands,
 * and the authorized device migration follows the migration's events and settings.
 */
public class ServiceModuleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClientServiceManager manager;
    private ServiceConfig config;
    private ServiceModel model;

    @Before
    public void setUp() throws Exception {
        File conf = tmp.newFolder("conf");
        // The properties are process-wide, so they are set before ServiceConfig and
        // ServiceModel.load run here, and cleared in tearDown so they do not leak into later
        // tests.
        System.setProperty("cps.confDir", conf.getPath());
        System.setProperty("cps.upgradeDir", tmp.newFolder("upgrade").getPath());
        System.setProperty("cps.logDir", tmp.newFolder("log").getPath());
        System.setProperty("cps.dataDir", tmp.newFolder("data").getPath());
        config = new ServiceConfig(new File(conf, "service.xml"));
        model = ServiceModel.load(config);
        // as the service's loadModel does: this computer and its GUID
        config.servicePeer.authority.setValue(new AuthorityLocation("127.0.0.1:4282"));
        model.getSocial().reset();
        // The no-op lambda and the temp root give the manager a download manager without any real
        // work behind it.
        DownloadManager downloads = new DownloadManager(() -> { }, tmp.getRoot());
        // the service before its peer and backup layers are made
        CPService app = (CPService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CPService.class },
                (proxy, method, args) -> {
                    // Only these five method names get answers and every other call returns null.
                    // A proxied method with a primitive return type other than isStopped's would
                    // therefore fail with a NullPointerException when its result is unboxed.
                    switch (method.getName()) {
                        case "getConfig":
                            return config;
                        case "getModel":
                            return model;
                        case "getDownloadManager":
                            return downloads;
                        case "toString":
                            return "app";
                        case "isStopped":
                            return false;
                        default:
                            return null;
                    }
                });
        manager = new ClientServiceManager(new ServiceModule(app));
    }

    @After
    public void tearDown() {
        manager.stop();
        System.clearProperty("cps.confDir");
        System.clearProperty("cps.upgradeDir");
        System.clearProperty("cps.logDir");
        System.clearProperty("cps.dataDir");
    }

    @Test
    public void injectorMakesTheServicePieces() throws Exception {
        // The anonymous TypeLiteral subclass keeps the generic Set type, so Guice can find the
        // multibound set rather than a raw Set.
        Set<ServiceStartupJob> jobs = manager.getInjector().getInstance(Key.get(new TypeLiteral<Set<ServiceStartupJob>>() {
        }));
        // Comparing against a List checks the order as well as the names, so the set must iterate
        // the jobs in exactly this order.
        assertEquals(List.of("UpgradeStepsStartupJob", "AfterUpgradeStartupJob", "TimeMachineExclusionStartupJob"),
                jobs.stream().map(j -> j.getClass().getSimpleName()).collect(Collectors.toList()));
        assertEquals(3, manager.getInjector().getInstance(Key.get(new TypeLiteral<Set<IUpgrade>>() {
        })).size());

        // the platform services (the storage that keeps the model) run before the authorization
        manager.start(false);
        manager.authorize();
        // The authorized-service set is read only after start and authorize, and it must hold
        // exactly three entries.
        assertEquals(3, manager.getInjector().getInstance(Key.get(new TypeLiteral<Set<IAuthorizedService>>() {
        })).size());

        // The upgrade status command runs through the manager's runtime, and its result is checked
        // only as text containing currentVersion.
        CommandResult status = manager.getRuntime().run(new ServiceCommandCmd("upgrade", "status"));
        assertTrue(String.valueOf(status.getResult()).contains("currentVersion"));
    }

    @Test
    public void runtimeTakesTheServicesOwnModel() throws Exception {
        manager.start(false);
        IServiceModel serviceModel = manager.getInstance(IServiceModel.class);
        // assertSame checks identity, so the injected IServiceModel must wrap the very
        // ServiceModel the proxy handed out, not a reloaded copy.
        assertSame(model, serviceModel.getModel());
        // The identity the injector supplies must carry the same GUID as the model's own computer.
        assertEquals(model.getSocial().getMyComputer().getGuid(), manager.getInstance(IdentityInfo.class).getGuid());
        // a first run seeds the fallbacks with the configured authority and saves the model to the service's file
        assertEquals("127.0.0.1:4282", ServiceModel.load(config).getFallbacks().getFallbacks().get(0).getAddress());

        // the runtime's deauthorization keeps the fallbacks and the one model
        serviceModel.deauthorize();
        // After deauthorize the wrapper still holds the same model object, and the fallback list
        // still has exactly one entry.
        assertSame(model, serviceModel.getModel());
        assertEquals(1, serviceModel.getFallbacks().getFallbacks().size());
    }

    @Test
    public void migrationPreservesArchivesForTheSetNumberOfDays() throws Exception {
        // Starts with true, then blocks until the migration service is running before the event is
        // posted below.
        manager.start(true);
        manager.getInstance(DeviceMigrationService.class).awaitRunning();
        BackupService backup = manager.getInstance(BackupService.class);
        // The timestamp is taken before the event is posted, so it is a lower bound. The end must
        // be at least before + 30 days, which is before + 2,592,000,000 ms.
        long before = System.currentTimeMillis();

        // The end is read right after posting, so the test relies on the handler having already
        // run on this thread.
        manager.getInstance(EventBus.class).post(new ProactiveMigrationCompletedEvent("mig-1"));
        long end = backup.getMigrationArchivePreservationEndTimestamp().orElseThrow();
        assertTrue(end >= before + Duration.ofDays(30).toMillis());

        manager.getInstance(ISettingsManager.class).updateSettings(List.of(new SettingValue(
                DeviceMigrationService.Companion.getMIGRATION_ARCHIVE_PRESERVATION_DURATION_IN_DAYS(), "10",
                SettingScope.GENERAL)));
        // Lowering the preservation setting from 30 to 10 days must pull the end back by the
        // 20-day difference. Traced, that is end − 1,728,000,000 ms, with no other shift.
        assertEquals(end - Duration.ofDays(20).toMillis(),
                (long) backup.getMigrationArchivePreservationEndTimestamp().orElseThrow());
    }
}
