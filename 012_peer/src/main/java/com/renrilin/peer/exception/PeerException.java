/*
 * Root of the agent and peer exceptions; its four constructors mirror Exception's, taking nothing,
 * a message, a cause, or both.
 */
package com.renrilin.peer.exception;

/**
 * Base exception of the peer network.
 */
public class PeerException extends Exception
{
    private static final long serialVersionUID = 3316215238946126714L;

    public PeerException()
    {
        super();
    }

    public PeerException( String message )
    {
        super( message );
    }

    public PeerException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public PeerException( Throwable cause )
    {
        super( cause );
    }
}
