package com.ixlatra.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ServiceConfig reads the shipped conf/default.service.xml (from the working directory, the
 * project root under Maven), then the custom file and its "my." file, where save() writes the
 * changed values.
 */
public class ServiceConfigTest {

    private Path dir;
    private File configFile;

    @Before
    public void setUp() throws IOException {
        // not a "junit" folder: AppConfig.save() writes nothing under such a path
        dir = Files.createTempDirectory("svccfg");
        configFile = dir.resolve("service.xml").toFile();
        // keep the cache and archives in the temp folder
        String custom = "<service version=\"1\"><serviceBackupConfig><backupConfig>"
                + "<cachePath>" + dir.resolve("cache") + "</cachePath>"
                + "<manifestPath>" + dir.resolve("manifest") + "</manifestPath>"
                + "</backupConfig></serviceBackupConfig></service>";
        Files.write(configFile.toPath(), custom.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void loadsShippedDefaultsAndReloadsSavedChange() throws Exception {
        ServiceConfig config = new ServiceConfig(configFile);
        assertTrue("shipped default config missing", config.getDefaultConfig().isFile());
        assertFalse(config.load());
        // the empty authority comes from the shipped default file
        assertNotNull(config.servicePeer.authority.getValue());
        assertEquals(new File(dir.toFile(), "cache").getAbsolutePath(), config.serviceBackup.backup.cachePath.getValue());
        assertEquals(4320, (int) config.serviceBackup.minutesUntilWarning.getValue());
        assertEquals(dir.toFile().getAbsolutePath(), new File(config.getConfPath()).getAbsolutePath());

        config.serviceBackup.minutesUntilWarning.setValue(60);
        config.save(true);
        assertTrue(new File(dir.toFile(), "my.service.xml").isFile());

        ServiceConfig reloaded = new ServiceConfig(configFile);
        assertFalse(reloaded.load());
        assertEquals(60, (int) reloaded.serviceBackup.minutesUntilWarning.getValue());
    }

    @Test
    public void unreadableSavedConfigAsksTheServerForItsConfig() throws Exception {
        Files.write(dir.resolve("my.service.xml"), "<service version=\"1\"><location>".getBytes(StandardCharsets.UTF_8));

        ServiceConfig config = new ServiceConfig(configFile);
        assertTrue(config.load());
        // the oldest possible date, so any copy the server keeps wins
        assertEquals(0L, config.configDate.getValue().getTime());
        assertNotNull(config.servicePeer.authority.getValue());
    }
}
