package com.ixlatra.service.migration;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import jakarta.inject.Inject;

import java.util.List;

/**
 * Moves user profiles to or from this computer with USMT (Windows): a backup saves them next to the
 * backed up files, an import loads a restored store.
 */
public class MigrationService {
    private static final Logger log = LoggerFactory.getLogger(MigrationService.class, "MIG:: ");

    @PropertyContainer
    public static final class Properties {
        @Property(name = "migration.usmtPath", defaultValue = "C:\\Program Files (x86)\\Windows Kits\\10\\Assessment and Deployment Kit\\User State Migration Tool\\amd64")
        @PropertyDescription("The folder of the USMT executables (scanstate.exe, loadstate.exe)")
        public static final PathProperty USMT_PATH = PathProperty.create();

        @Property(name = "migration.usmtTimeoutMinutes", defaultValue = "240")
        @PropertyDescription("How long a USMT run may take")
        public static final IntProperty USMT_TIMEOUT_MINUTES = IntProperty.create();

        private Properties() {
        }
    }

    private final USMTArgumentsBuilder argumentsBuilder;
    private final USMT usmt;

    @Inject
    public MigrationService(USMTArgumentsBuilder argumentsBuilder, USMT usmt) {
        this.argumentsBuilder = argumentsBuilder;
        this.usmt = usmt;
    }

    /**
     * @param userProfileLoadStateArgs loadstate arguments for the profiles (imports only), may be null
     * @return the exit code of the USMT tool
     */
    public int run(USMT.JobType jobType, String userProfileLoadStateArgs) {
        List<String> commandLine = argumentsBuilder.build(jobType, userProfileLoadStateArgs);
        log.info("Starting migration {}", jobType);
        return usmt.run(jobType, commandLine, Properties.USMT_TIMEOUT_MINUTES.getValue());
    }
}
