package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.service.AgentPaths;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Writes app.log in the log folder: what the service is now (version, this computer, its user, the
 * authorization), rewritten after each save of the service model so that it lies beside the other
 * logs for support.
 */
@Singleton
public class AppLogWriter {
    private static final Logger log = LoggerFactory.getLogger(AppLogWriter.class);

    public static final String FILENAME = "app.log";

    private final CPService app;
    private final AgentPaths agentPaths;

    @Inject
    public AppLogWriter(CPService app, AgentPaths agentPaths) {
        this.app = app;
        this.agentPaths = agentPaths;
    }

    /**
     * A failed write is only logged: the model's save does not fail with it.
     */
    public synchronized void write() {
        ServiceModel model = app.getModel();
        Computer me = model.getSocial().getMyComputer();
        User user = model.getSocial().getMyUser();
        List<String> lines = List.of(
                "written=" + Instant.now(),
                "version=" + CPVersion.asString(),
                "guid=" + (me != null ? me.getGuid() : null),
                "computerName=" + (me != null ? me.getName() : null),
                "user=" + (user != null ? user.getEmail() : null),
                "authenticated=" + model.isAuthenticated(),
                "authorized=" + model.isAuthorized());
        try {
            Path dir = agentPaths.getLogDirectory();
            Files.createDirectories(dir);
            Files.write(dir.resolve(FILENAME), lines);
        } catch (IOException e) {
            log.warn("Unable to write {}", FILENAME, e);
        }
    }
}
