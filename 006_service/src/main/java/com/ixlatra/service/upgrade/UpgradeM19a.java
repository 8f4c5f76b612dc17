/*
 * Sets the peer inbound message buffer size to 2 MiB (2 * 1024 * 1024 = 2097152 bytes) and saves
 * the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.LorbeTecService;

import java.util.logging.Logger;

/**
 * This must be executed once in M19.
 * 
 */
public class UpgradeM19a implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM19a.class.getName());

    private static final int INBOUND_BUFFER_SIZE = 2 * 1024 * 1024; // 2M

    public boolean isAlreadyApplied(LorbeTecService app) {
        ServiceConfig config = app.getConfig();
        int inbound = config.servicePeer.inboundMessageBufferSize.getValue();
        // Only an exact match counts as applied, so any other stored size, smaller or larger, is
        // overwritten with 2097152 when run executes.
        boolean applied = inbound == INBOUND_BUFFER_SIZE;
        log.info("UpgradeM19a.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    /**
     * Increase the inbound message buffer size.
     */
    public void run(LorbeTecService app) {
        log.info("Applying UpgradeM19a");
        ServiceConfig config = app.getConfig();

        config.servicePeer.inboundMessageBufferSize.setValue(INBOUND_BUFFER_SIZE);

        // Sync up the config
        config.save();
        log.info("DONE Applying UpgradeM19s");
    }
}
