/*
 * A Guice module that hands the running service to the injector under its three interfaces. It
 * also adds entries to the platform service, authorized service, startup job and upgrade sets, and
 * to the command map, that the manager reads. The static start and stop methods wrap
 * ClientServiceManager in a fixed order. start makes the injector, publishes it for code outside
 * injection, prepares the temp folder, starts the services and then touches the model. Several
 * providers take objects from the service itself (its model, its download manager), so injected
 * code shares the instances the service already holds.
 */
package com.ixlatra.service;

import com.ixlatra.service.command.AServiceCommand;
import com.ixlatra.service.migration.MigrationUtilService;
import com.ixlatra.service.migration.USMTArgumentsBuilder;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.ServiceModelService;
import com.ixlatra.service.peer.BackupTargetReconnectOnNetworkInterfaceChangesService;
import com.ixlatra.service.peer.PeerControllerService;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.service.peer.PeerService;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.upgrade.AfterUpgradeStartupJob;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.IUpgrade;
import com.ixlatra.service.upgrade.MacOldLogDirCleanupUpgrade;
import com.ixlatra.service.upgrade.UpgradeCleanupOldLogs;
import com.ixlatra.service.upgrade.UpgradeMacOsCacheDirectory;
import com.ixlatra.service.upgrade.UpgradeStepsStartupJob;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.IPlatformService;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsManager;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.ServiceTempFolder;
import com.renrilin.service.storage.UniversalStorageService;
import com.ixlatra.common.CPVersionService;
import com.renrilin.io.FileUtilityService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.migration.DeviceMigrationService;
import com.lorbetec.service.checkupgrade.UpgradeCommand;
import com.lorbetec.service.model.KeyStorage;
import com.lorbetec.service.model.KeyStorageImpl;
import com.lorbetec.service.tamperdetection.InstallationValidatorFactory;
import com.lorbetec.service.tamperdetection.TamperDetectionService;
import com.lorbetec.service.tamperdetection.TamperDetectionServiceImpl;
import com.lorbetec.service.timemachine.TimeMachineExclusionStartupJob;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

/**
 * The service's objects and its newer pieces: what the service hands over, the platform and
 * authorized services, the startup jobs and the upgrade steps.
 */
public class ServiceModule extends AbstractModule {

    /**
     * The running service, bound to three interfaces and read by the providers below each time
     * they are called.
     */
    private final CPService app;

    public ServiceModule(CPService app) {
        this.app = app;
    }

    /**
     * The service's start of its newer pieces: the injector, the temp folder, then
     * {@link ClientServiceManager#start(boolean)}.
     */
    public static ClientServiceManager start(CPService app, boolean authorized) {
        // The manager puts its own core bindings before this module, makes the injector, and
        // initializes the client runtime.
        ClientServiceManager manager = new ClientServiceManager(new ServiceModule(app));
        // The bridge is set before anything starts, so code that looks objects up through it while
        // starting, such as CPService.getSettingsManager, does not hit its "injector is not made
        // yet" exception.
        DependencyInjectionBridge.setInjector(manager.getInjector());
        // The temp folder is set up before the platform services and startup jobs run.
        manager.getInstance(ServiceTempFolder.class).setup();
        // This runs the platform services, then the startup jobs that include this start, then the
        // authorization if the computer is authorized.
        manager.start(authorized);
        // ServiceModelService takes the service's model now, so a first run seeds its authority fallbacks
        manager.getInstance(IServiceModel.class).getModel();
        return manager;
    }

    /**
     * The service's stop of its newer pieces; the temp folder is emptied last.
     */
    public static void stop(ClientServiceManager manager) {
        // Authorized services, platform services and the scheduler are stopped first, so the temp
        // folder is emptied only after they are done.
        manager.stop();
        // The injector outlives manager.stop(), so the temp folder can still be looked up here.
        manager.getInstance(ServiceTempFolder.class).cleanup();
    }

    @Override
    protected void configure() {
        bind(CPService.class).toInstance(app);
        bind(IServiceConfig.class).toInstance(app);
        bind(IServiceLifecycle.class).toInstance(app);
        // Because this is a singleton, the platform set entry below and any direct injection
        // resolve to the same instance.
        bind(UniversalStorageService.class).in(Singleton.class);
        bind(IServiceModel.class).to(ServiceModelService.class);
        bind(TamperDetectionService.class).to(TamperDetectionServiceImpl.class);
        bind(ISettingsManager.class).to(SettingsManager.class);
        bind(PeerService.class).to(PeerControllerService.class);
        bind(KeyStorage.class).to(KeyStorageImpl.class).in(Singleton.class);
        bind(FileUtilityService.class).to(AgentFileUtilityService.class);

        // This set binder has the same type as the one in the manager's core module, so the
        // bindings merge: the runtime comes first, then these three, in binding order.
        Multibinder<IPlatformService> platform = Multibinder.newSetBinder(binder(), IPlatformService.class);
        platform.addBinding().to(UniversalStorageService.class);
        platform.addBinding().to(ServiceModelService.class);
        platform.addBinding().to(TamperDetectionServiceImpl.class);

        // These are started when the manager authorizes and stopped on deauthorization, or when
        // the manager stops.
        Multibinder<IAuthorizedService> authorized = Multibinder.newSetBinder(binder(), IAuthorizedService.class);
        authorized.addBinding().to(AuthorizedStorageService.class);
        authorized.addBinding().to(BackupTargetReconnectOnNetworkInterfaceChangesService.class);
        authorized.addBinding().to(DeviceMigrationService.class);

        // the upgrade steps first: the jobs after them see what they changed
        Multibinder<ServiceStartupJob> jobs = Multibinder.newSetBinder(binder(), ServiceStartupJob.class);
        jobs.addBinding().to(UpgradeStepsStartupJob.class);
        // Each job still decides through include(deauth) whether it runs in a given start, and a
        // job that throws is logged without stopping the ones after it.
        jobs.addBinding().to(AfterUpgradeStartupJob.class);
        jobs.addBinding().to(TimeMachineExclusionStartupJob.class);

        // Commands are looked up by name; Guice refuses to make the injector if two bindings use
        // the same key.
        MapBinder<String, AServiceCommand> commands = MapBinder.newMapBinder(binder(), String.class,
                AServiceCommand.class);
        commands.addBinding("upgrade").to(UpgradeCommand.class);

        Multibinder<IUpgrade> upgrades = Multibinder.newSetBinder(binder(), IUpgrade.class);
        upgrades.addBinding().to(UpgradeCleanupOldLogs.class);
        upgrades.addBinding().to(MacOldLogDirCleanupUpgrade.class);
        upgrades.addBinding().to(UpgradeMacOsCacheDirectory.class);
    }

    /**
     * AgentPaths carries javax.inject's annotation, which Guice 7 does not read.
     */
    @Provides
    @Singleton
    AgentPaths agentPaths(ClientCommonFolders folders) {
        return new AgentPaths(folders);
    }

    /**
     * javax.inject's annotations again.
     */
    @Provides
    @Singleton
    TamperDetectionServiceImpl tamperDetection(EventBus eventBus, FileUtilityService fileUtil,
                                               CPVersionService versionService) {
        return new TamperDetectionServiceImpl(eventBus, new InstallationValidatorFactory(), fileUtil, versionService);
    }

    /**
     * This provider has no scope, so every injection gets a new builder, which receives the
     * service itself next to the injected objects.
     */
    @Provides
    USMTArgumentsBuilder usmtArgumentsBuilder(IServiceModel serviceModel, MigrationUtilService migrationUtilService,
                                              FileUtilityService fileUtilityService, AgentPaths agentPaths) {
        return new USMTArgumentsBuilder(serviceModel, app, migrationUtilService, fileUtilityService, agentPaths);
    }

    /**
     * The service loaded its model before the injector was made: ServiceModelService takes that one,
     * so there is one model.
     */
    @Provides
    ServiceModelService.ServiceModelSupplier serviceModelSupplier() {
        // The supplier asks the service on each get, so it returns whichever model the service
        // holds at that moment.
        return new ServiceModelService.ServiceModelSupplier() {
            @Override
            public ServiceModel get() {
                return app.getModel();
            }
        };
    }

    /**
     * The identity follows the service's GUID (ComputerUniqueId's, which the model's computer has)
     * when it has no identity file yet.
     */
    @Provides
    @Singleton
    IdentityInfo identityInfo(AgentFileUtilityService fileUtility, FilePermissionService filePermissions,
                              AgentPaths agentPaths) {
        // The GUID is passed as a method reference and is not computed when this provider runs.
        return new IdentityInfo(fileUtility, filePermissions, agentPaths, ComputerUniqueId::getGuid);
    }

    /**
     * This provider has no scope, so each injection asks the model service for its peer network
     * again.
     */
    @Provides
    PeerNetwork peerNetwork(IServiceModel serviceModel) {
        return serviceModel.getPeerNetwork();
    }

    /**
     * The download manager is the service's own instance, fetched anew on each injection.
     */
    @Provides
    DownloadManager downloadManager() {
        return app.getDownloadManager();
    }
}
