package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

/**
 * An agent handles one part of a peer's interactions. It is started up on every session the peer
 * opens (where it registers its message receivers) and torn down when the session ends.
 */
public interface IPeerAgent
{
    public void startUp( Session session ) throws AgentStartUpException;

    public void tearDown( Session session ) throws AgentTearDownException;
}
