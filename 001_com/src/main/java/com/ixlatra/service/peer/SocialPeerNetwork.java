package com.ixlatra.service.peer;

import com.ixlatra.common.Computer;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The peer network read from the social network model: every computer but this one and the
 * authority (CPC), with what it is to this computer.
 */
public class SocialPeerNetwork implements PeerNetwork {

    private final SocialNetworkModel social;

    public SocialPeerNetwork(SocialNetworkModel social) {
        this.social = social;
    }

    @Override
    public Map<ComputerGuid, PeerConnectInfo> getPeerConnectInfos() {
        Map<ComputerGuid, PeerConnectInfo> infos = new LinkedHashMap<>();
        for (Computer c : social.getComputers()) {
            if (c.isSelf() || c.isCpc()) {
                continue;
            }
            ComputerGuid guid = ComputerGuid.of(c.getGuid());
            infos.put(guid, new PeerConnectInfo(guid, c.isAvailableTarget(), c.isSource(), c.isConnected()));
        }
        return infos;
    }
}
