/*
 * Asks the CPService's peer controller to reconnect to a computer: without a controller the call
 * only logs and returns, otherwise a forced call disconnects by the GUID's value before the
 * connect request.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.peer.PeerService;

import jakarta.inject.Inject;

/**
 * The peer connections through the service's peer controller.
 */
public class PeerControllerService implements PeerService {
    private static final Logger log = LoggerFactory.getLogger(PeerControllerService.class, "PEER:: ");

    private final CPService app;

    @Inject
    public PeerControllerService(CPService app) {
        this.app = app;
    }

    @Override
    public void reconnect(ComputerGuid guid, boolean force) {
        PeerController peer = app.getPeer();
        // A missing controller is treated as a no-op, not an error.
        if (peer == null) {
            log.info("SKIP reconnect to {}, the peer layer is not started", guid);
            return;
        }
        if (force) {
            peer.disconnect(guid.getValue());
        }
        // The result of connect is only logged, so callers of reconnect cannot tell whether the
        // request was made.
        boolean requested = peer.connect(guid.getValue());
        log.debug("Reconnect to {}; force={}, requested={}", guid, force, requested);
    }
}
