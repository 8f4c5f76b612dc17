/*
 * Moves the process temp directory to a "tmp" folder under the configuration directory, and
 * empties that folder on request. setup creates the folder if needed and checks that it is a
 * writable directory, throwing if not. It then points both java.io.tmpdir and jna.tmpdir at the
 * folder. cleanup deletes each entry directly inside the folder and counts the successes. All file
 * system and system property access goes through the SystemDependencies instance.
 */
package com.renrilin.service.app;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class ServiceTempFolder {

    private static final Logger log = LoggerFactory.getLogger(ServiceTempFolder.class, "TMP:: ");

    private final SystemDependencies dependencies;

    @PropertyContainer
    public static class Config {
        @Property(name = "java.io.tmpdir", defaultToNull = true, requiresRestart = false)
        @PropertyDescription("The main temporary directory used by the application.")
        public static PathProperty JAVA_TMP_DIR = PathProperty.create();

        @Property(name = "jna.tmpdir", defaultToNull = true, requiresRestart = false)
        @PropertyDescription("The JNA temporary directory used when JNA extracts native libraries.")
        public static PathProperty JNA_TMP_DIR = PathProperty.create();
    }

    /**
     * System operations used by the temp folder handling; can be replaced through the package-private constructor.
     */
    public static interface SystemDependencies {
        public Path getConfPath();

        public void setSystemProperty(String name, String value);

        public boolean fileExists(Path path);

        public boolean mkdirs(Path path);

        public boolean isDirectory(Path path);

        public boolean isWritable(Path path);

        public Stream<Path> listFiles(Path dir) throws IOException;

        public boolean deleteAll(Path path);
    }

    public ServiceTempFolder() {
        this(new SystemDependenciesImpl());
    }

    ServiceTempFolder(SystemDependencies dependencies) {
        this.dependencies = dependencies;
    }

    private Path getTempFolder() {
        // Recomputed on every call from getConfPath, so setup and cleanup act on the same folder
        // only while the conf path stays the same. toAbsolutePath keeps the stored property
        // independent of the working directory.
        return dependencies.getConfPath().resolve("tmp").toAbsolutePath();
    }

    public void setup() {
        Path tmpPath = getTempFolder();
        // The folder is validated before any property changes, so a failure here leaves
        // java.io.tmpdir and jna.tmpdir at their previous values.
        ensureTempFolder(tmpPath);

        // Read directly from System rather than through dependencies, and used only in the log
        // line below; it may be null if the property was unset.
        String originalTemp = System.getProperty(Config.JAVA_TMP_DIR.getPropertyName());
        dependencies.setSystemProperty(Config.JAVA_TMP_DIR.getPropertyName(), tmpPath.toString());
        dependencies.setSystemProperty(Config.JNA_TMP_DIR.getPropertyName(), tmpPath.toString());

        log.info("Using temp folder {} instead of the default {}", tmpPath, originalTemp);
    }

    private void ensureTempFolder(Path path) {
        // A failed mkdirs throws at once. An existing path skips creation but still goes through
        // the checks below, so an existing plain file named tmp fails the directory check.
        if (!dependencies.fileExists(path)) {
            boolean created = dependencies.mkdirs(path);
            if (!created) {
                log.error("WARNING:: Temp folder {} doesn't exist. This may cause serious failures.", path);
                throw new DebugRuntimeException("Required temporary path {} doesn't exist.", path);
            }
            log.debug("TMP folder {} CREATED!", path);
        } else {
            log.trace("TMP folder {} already exists.", path);
        }

        // The checks run in the order exists, directory, writable; each throws with its own
        // message, so only the first failing condition is reported.
        if (!dependencies.isDirectory(path)) {
            log.error("Temp folder {} is not a directory. This may cause serious failures.", path);
            throw new DebugRuntimeException("Required temporary path {} is not a directory.", path);
        }
        log.trace("TMP folder {} is correctly a directory.", path);

        if (!dependencies.isWritable(path)) {
            log.error("Temp folder {} is not writable. This may cause serious failures.", path);
            throw new DebugRuntimeException("Required temporary path {} is not writable.", path);
        }
        log.trace("TMP folder {} is correctly writable.", path);
    }

    public void cleanup() {
        Stopwatch sw = Stopwatch.createStarted();
        Path path = getTempFolder();
        try {
            if (!dependencies.fileExists(path)) {
                log.debug("SKIP cleanup of the temporary folder, {} folder doesn't exist." , path);
                return;
            }
            long count;
            // try-with-resources closes the stream, which for Files.list releases the open
            // directory handle.
            try (Stream<Path> files = dependencies.listFiles(path)) {
                // Only entries whose deletion returned true are counted. For example, 5 entries
                // with 2 failures logs 3, and a folder where every deletion fails logs the "no
                // files" message even though files remain.
                count = files
                                         .filter(this::cleanupFile)
                                         .count();
            }
            if (count > 0) {
                log.debug("Cleaned up {} files in temporary folder {} in {}", count, path, sw);
            } else {
                log.debug("SKIP cleanup of the temporary folder, {} contains no files to cleanup.", path);
            }
        } catch (IOException e) {
            log.warn("Unable to cleanup temporary files, file to get list of files in {}", path, e);
        }
    }

    /**
     * Called once per top-level entry, so a subfolder is removed as a single deleteAll call. Any
     * exception becomes false, so one undeletable entry does not abort the stream.
     */
    private boolean cleanupFile(Path path) {
        try {
            boolean deleted = dependencies.deleteAll(path);
            log.trace("Delete temporary file/folder {}; deleted={}", path, deleted);
            return  deleted;
        } catch (Exception e) {
            log.warn("Unable to cleanup temporary file {}, {}.", path, e.getMessage());
            return false;
        }
    }

    /**
     * Default implementation used by the public constructor: existence, type, writability and
     * listing use java.nio Files, while mkdirs and deleteAll go through FileUtilityService on
     * java.io.File.
     */
    private static class SystemDependenciesImpl implements SystemDependencies {
        private final FileUtilityService fileUtilityService = new FileUtilityService();

        @Override
        public Path getConfPath() {
            // Builds a new AgentPaths on every call, so each getTempFolder call resolves the conf
            // directory afresh.
            return new AgentPaths(new ClientCommonFolders()).getConfDirectory();
        }

        @Override
        public void setSystemProperty(String name, String value) {
            SystemProperties.setProperty(name, value);
        }

        @Override
        public boolean fileExists(Path path) {
            return Files.exists(path);
        }

        @Override
        public boolean mkdirs(Path path) {
            return fileUtilityService.mkdirs(path.toFile());
        }

        @Override
        public boolean isDirectory(Path path) {
            return Files.isDirectory(path);
        }

        @Override
        public boolean isWritable(Path path) {
            return Files.isWritable(path);
        }

        @Override
        public Stream<Path> listFiles(Path dir) throws IOException {
            return Files.list(dir);
        }

        @Override
        public boolean deleteAll(Path path) {
            return fileUtilityService.deleteAll(path.toFile());
        }
    }
}
