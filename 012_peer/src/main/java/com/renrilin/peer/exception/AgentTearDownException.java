package com.renrilin.peer.exception;

/**
 * Thrown when an agent cannot tear down on a session.
 */
public class AgentTearDownException extends PeerException
{
    private static final long serialVersionUID = 4703870150236650385L;

    public AgentTearDownException( String message )
    {
        super( message );
    }

    public AgentTearDownException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
