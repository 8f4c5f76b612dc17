package com.renrilin.peer.exception;

/**
 * Thrown when an agent cannot start up on a session.
 */
public class AgentStartUpException extends PeerException
{
    private static final long serialVersionUID = -1290311935467727305L;

    public AgentStartUpException( String message )
    {
        super( message );
    }

    public AgentStartUpException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
