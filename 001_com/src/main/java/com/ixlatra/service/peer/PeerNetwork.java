package com.ixlatra.service.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Map;

/**
 * The peers of this computer, as the service model knows them.
 */
public interface PeerNetwork {

    /**
     * @return the peers by GUID, this computer not among them
     */
    Map<ComputerGuid, PeerConnectInfo> getPeerConnectInfos();
}
