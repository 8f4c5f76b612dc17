/*
 * Keeps the agents of a peer, at most one per concrete class, in a map keyed by class name.
 * Start-up and tear-down walk a snapshot array of the agents and pass the same session to each
 * one. Each agent's checked failure is logged to the Peer logger, and the loop goes on to the next
 * agent.
 */
package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class PeerAgentList
{
    private static final Logger log = Logger.getLogger( Peer.class.getName() );

    /**
     * Buffer of agents. Agents are stored according to their class name.
     */
    private final Map agentMap = new HashMap();

    void addAgent( IPeerAgent agent )
    {
        // A second agent of the same class replaces the first, so adding two instances of one
        // class leaves size() at 1.
        this.agentMap.put( agent.getClass().getName(), agent );
    }

    IPeerAgent removeAgent( IPeerAgent agent )
    {
        // Matches by class name only, so this removes whichever agent of that class is stored and
        // returns it, or null if none is stored.
        return (IPeerAgent) this.agentMap.remove( agent.getClass().getName() );
    }

    boolean containsAgent( IPeerAgent agent )
    {
        return this.agentMap.containsKey( agent.getClass().getName() );
    }

    void clear()
    {
        this.agentMap.clear();
    }

    int size()
    {
        return this.agentMap.size();
    }

    IPeerAgent[] getAllAgents()
    {
        // Returns a copy, so the callers' loops are not disturbed by adds or removes made during
        // them; the order is the HashMap's order, not the order of adding.
        return (IPeerAgent[]) this.agentMap.values().toArray( new IPeerAgent[size()] );
    }

    void startUpAgents( Session session )
    {
        IPeerAgent[] agents = getAllAgents();
        for( IPeerAgent element : agents )
        {
            try
            {
                // Only AgentStartUpException is caught; an unchecked exception leaves the loop and
                // the remaining agents are not started.
                element.startUp( session );
            }
            catch( AgentStartUpException e )
            {
                log.log( Level.WARNING, element.getClass().getName() + " failed to start", e );
            }
        }
    }

    void tearDownAgents( Session session )
    {
        IPeerAgent[] agents = getAllAgents();
        for( IPeerAgent element : agents )
        {
            try
            {
                element.tearDown( session );
            }
            catch( AgentTearDownException e )
            {
                log.log( Level.WARNING, element.getClass().getName() + " failed to start", e );
            }
        }

    }
}
