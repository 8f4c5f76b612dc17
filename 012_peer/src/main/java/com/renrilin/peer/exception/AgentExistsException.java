package com.renrilin.peer.exception;

/**
 * Thrown when an agent of the same class is already registered on a peer.
 */
public class AgentExistsException extends PeerException
{
    private static final long serialVersionUID = 8218837519742040411L;

    public AgentExistsException( String message )
    {
        super( message );
    }
}
