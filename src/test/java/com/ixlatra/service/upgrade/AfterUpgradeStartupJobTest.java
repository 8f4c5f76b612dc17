/*
 * Checks what the after-upgrade startup job does with the upgrade marker in the config and how it
 * records the outcome. Each test builds the real storage, the upgrade state repository and the job
 * over temporary folders. The job gets a config provider that counts saves and a model that
 * exposes only a shared alert set. The tests run the job once and read the outcome back from the
 * state, the config, the files and the save counter. The marker is the pair of upgrade version and
 * build number. With no marker, nothing is saved.
 */
package com.ixlatra.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPVersionService;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.utils.SystemPropertiesService;
import com.lorbetec.io.FilePermissionService;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.service.cloaking.WindowsShortcutsService;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.service.AgentPaths;
import com.google.common.util.concurrent.AbstractIdleService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The startup job after an upgrade tells a failed upgrade (the service still runs the old version)
 * from one that applied, records it in the upgrade state and clears the upgrade marker of the
 * config.
 */
public class AfterUpgradeStartupJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Gives the running version numbers that the tests copy into the upgrade marker.
     */
    private final CPVersionService version = new CPVersionService();
    private final ServiceConfig config = new ServiceConfig();
    private final AlertModel alerts = new AlertModel();
    /**
     * Counts calls to persist and saveConfig together, so the asserts see one config save
     * whichever of the two the job uses.
     */
    private int persisted;
    private UniversalStorageService storage;
    private UpgradeStateRepository state;
    private AgentPaths paths;
    private AfterUpgradeStartupJob job;
    private final FilePermissionService permissions = new FilePermissionService(new AgentFileUtilityService(),
            new SystemPropertiesService());

    @Before
    public void setUp() throws Exception {
        // These properties must be set before the AgentPaths below is built, so the conf, log and
        // upgrade folders all land in the temporary folder. tearDown clears them so they do not
        // reach other tests.
        System.setProperty("cps.confDir", tmp.newFolder("conf").getPath());
        System.setProperty("cps.logDir", tmp.newFolder("log").getPath());
        System.setProperty("cps.upgradeDir", tmp.newFolder("upgrade").getPath());
        paths = new AgentPaths(new ClientCommonFolders());
        storage = new UniversalStorageService(paths, permissions);
        // The storage must be running before the repository reads or writes through it.
        storage.startAsync().awaitRunning();
        state = new UpgradeStateRepository(storage);
        IServiceConfig configProvider = new IServiceConfig() {
            public ServiceConfig getConfig() {
                return config;
            }

            public void persist() {
                persisted++;
            }

            public void saveConfig() {
                persisted++;
            }
        };
        // The download manager gets a handler that does nothing and the temporary upgrade folder.
        // The Model shares the test's alert set, so the asserts can see alerts the job removes.
        job = new AfterUpgradeStartupJob(configProvider, state,
                new DownloadManager(() -> { }, paths.getUpgradeDirectory().toFile()), new Model(), version,
                new AgentFileUtilityService(), paths, new WindowsShortcutsService(null));
    }

    @After
    public void tearDown() {
        // Stops the storage that is current at the end. In the first test that is the second
        // instance started there.
        storage.stopAsync().awaitTerminated();
        System.clearProperty("cps.confDir");
        System.clearProperty("cps.logDir");
        System.clearProperty("cps.upgradeDir");
    }

    @Test
    public void upgradeStillOnOldVersionIsRecordedAsFailedWithItsErrorCode() throws Exception {
        // Setting the marker 1000 above the running version means the service still reports an
        // older version than the one the upgrade aimed at, so the job takes the failed path.
        config.servicePeer.upgradeVersion.setValue(version.getVersionNumber() + 1000);
        config.servicePeer.upgradeBuildNumber.setValue(version.getBuildNumber());
        Path errorFile = paths.getLogDirectory().resolve("upgrade_error");
        // The code file holds "42" plus a newline. The recorded failure is
        // "PF_FAILED_TO_APPLY:42", so the line break does not reach the stored value.
        Files.writeString(errorFile, "42\n");
        // A leftover temporary patch file and a downloading alert are set up, so the test can
        // check that the failed path removes both.
        File leftover = paths.getUpgradeDirectory().resolve("patch.tmp").toFile();
        assertTrue(leftover.createNewFile());
        alerts.addReplace(new DownloadingPatchAlert());

        job.run();

        assertEquals("PF_FAILED_TO_APPLY:42", state.getFailure());
        assertFalse(Files.exists(errorFile));
        assertFalse(leftover.exists());
        assertNull(alerts.get(DownloadingPatchAlert.GUID));
        assertNull(config.servicePeer.upgradeVersion.getValue());
        assertEquals(1, persisted);
        // the state is kept from other users, and in the storage, so a new start reads it back
        assertFalse(Files.getPosixFilePermissions(paths.getConfDirectory().resolve(UniversalStorageService.FILENAME))
                .contains(java.nio.file.attribute.PosixFilePermission.OTHERS_READ));
        // Stops the storage and starts a new one over the same conf folder. A fresh repository
        // then has to read the failure from disk, not from the old instance's memory.
        storage.stopAsync().awaitTerminated();
        storage = new UniversalStorageService(paths, permissions);
        storage.startAsync().awaitRunning();
        assertEquals("PF_FAILED_TO_APPLY:42", new UpgradeStateRepository(storage).getFailure());
    }

    @Test
    public void appliedUpgradeClearsAnEarlierFailure() {
        // Records a download failure first, so the test can show that a marker matching the
        // running version replaces it with no failure.
        state.setFailure(UpgradeFailure.DF_DOWNLOAD);
        config.servicePeer.upgradeVersion.setValue(version.getVersionNumber());
        config.servicePeer.upgradeBuildNumber.setValue(version.getBuildNumber());

        job.run();

        assertNull(state.getFailure());
        assertNull(config.servicePeer.upgradeBuildNumber.getValue());
        assertEquals(1, persisted);
    }

    @Test
    public void noUpgradeMarkerLeavesConfigAlone() {
        // The config is new and no marker field is set, so the job must not save the config at
        // all.
        job.run();
        assertEquals(0, persisted);
    }

    /** The model as the job sees it: its alerts, saved in place. */
    private class Model extends AbstractIdleService implements IServiceModel {
        @Override
        protected void startUp() {
        }

        @Override
        protected void shutDown() {
        }

        @Override
        @SuppressWarnings("deprecation")
        public ServiceModel getModel() {
            // Throws so that any use of the full model fails the test loudly, instead of returning
            // an empty value.
            throw new UnsupportedOperationException("the job uses the alerts only");
        }

        @Override
        public void reset() {
            // Clears the same alert set that the test asserts on.
            alerts.clear();
        }

        @Override
        public AlertModel getAlerts() {
            return alerts;
        }

        @Override
        public void save() {
        }
    }
}
