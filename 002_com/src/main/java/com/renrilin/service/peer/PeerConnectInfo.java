package com.renrilin.service.peer;

import com.renrilin.keys.ComputerGuid;

/**
 * What this computer knows of a peer it may connect to: whether it backs up to it (a target) or
 * receives backups from it (a source), and whether it is connected now.
 */
public class PeerConnectInfo {

    private final ComputerGuid guid;
    private final boolean target;
    private final boolean source;
    private final boolean connected;

    public PeerConnectInfo(ComputerGuid guid, boolean target, boolean source, boolean connected) {
        this.guid = guid;
        this.target = target;
        this.source = source;
        this.connected = connected;
    }

    public ComputerGuid getGuid() {
        return guid;
    }

    public boolean isTarget() {
        return target;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        return "PeerConnectInfo[guid=" + guid + ", target=" + target + ", source=" + source + ", connected="
                + connected + "]";
    }
}
