package com.renrilin.service.peer;

import com.renrilin.keys.ComputerGuid;

/**
 * The connections of this computer to its peers.
 */
public interface PeerService {

    /**
     * Connect to the peer again.
     *
     * @param force drop a connection that is up and connect anew
     */
    void reconnect(ComputerGuid guid, boolean force);
}
