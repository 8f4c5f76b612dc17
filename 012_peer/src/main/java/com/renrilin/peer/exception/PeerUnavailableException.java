package com.renrilin.peer.exception;

/**
 * Thrown when a remote peer has no open session to send on.
 */
public class PeerUnavailableException extends PeerException
{
    private static final long serialVersionUID = -5419236870911582634L;

    public PeerUnavailableException()
    {
        super( "Peer unavailable" );
    }

    public PeerUnavailableException( String message )
    {
        super( message );
    }
}
