/*
 * Runs one USMT job as a client command: the job type and optional loadstate arguments are fixed
 * at construction, and exec hands them to the injected MigrationService and returns the tool's
 * exit code.
 */
package com.ixlatra.service.migration;

import com.renrilin.core.CommandException;
import com.renrilin.service.ClientCmd;

import jakarta.inject.Inject;

/**
 * Runs a user state migration (USMT, Windows) for a client.
 */
public class RunMigrationCmd extends ClientCmd<Integer> {

    private final USMT.JobType jobType;
    private final String userProfileLoadStateArgs;

    @Inject
    MigrationService migrationService;

    public RunMigrationCmd(USMT.JobType jobType, String userProfileLoadStateArgs) {
        this.jobType = jobType;
        this.userProfileLoadStateArgs = userProfileLoadStateArgs;
    }

    @Override
    public Integer exec() throws CommandException {
        try {
            return migrationService.run(jobType, userProfileLoadStateArgs);
        } catch (RuntimeException e) {
            // USMT's Windows-only check and its timeout throw runtime exceptions, which become a
            // CommandException naming the job type; a non-zero exit code is returned, not thrown.
            throw new CommandException("Migration " + jobType + " failed: " + e.getMessage(), e);
        }
    }
}
