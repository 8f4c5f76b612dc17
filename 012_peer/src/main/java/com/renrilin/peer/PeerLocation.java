package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

import java.io.Serializable;
import java.util.Date;

/**
 * A special version of Location that includes an identifier.
 */
public class PeerLocation extends Location implements Serializable
{
    /**
     * A fixed value. Changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -1l;

    /** The unique peer ID. */
    private long peerId;

    /** The time of last activity in real time. */
    private Date lastActivity = new Date();
    
    private boolean host;

    /**
     * Default ctor.
     */
    public PeerLocation()
    {
    }

    /**
     * Constructor
     * @param peerId
     * @param location
     */
    public PeerLocation( long peerId, ILocation location )
    {
        // Copies only address and port. lastActivity starts at construction time.
        super( location.getAddress(), location.getPort() );
        this.peerId = peerId;
    }

    /**
     * Constructor
     * @param peerId the peer id of the remote peer.
     * @param address the address of the remote peer.
     * @param port the port of the remote peer.
     */
    public PeerLocation( long peerId, String address, int port )
    {
        super( address, port );
        this.peerId = peerId;
    }

    /** Set the peer id. */
    public void setPeerId( long peerId )
    {
        this.peerId = peerId;
    }

    /** Get the peer id. */
    public long getPeerId()
    {
        return this.peerId;
    }

    /**
     * Get the last activity time.
     * 
     * @return the last activity time.
     */
    public Date getLastActivity()
    {
        return this.lastActivity;
    }

    /**
     * Set the last activity time.
     * 
     * @param date the last activity time.
     */
    public void setLastActivity( Date date )
    {
        // The Date is stored as given, and getLastActivity returns that same instance.
        this.lastActivity = date;
    }

    /** @return the host */
    public boolean isHost()
    {
        return host;
    }

    /** @param host the host to set */
    public void setHost( boolean host )
    {
        this.host = host;
    }

    @Override
    public String toString()
    {
        // Example: peerId 42 gives "[42@" followed by getFullAddress() and "]".
        return "[" + this.peerId + "@" + this.getFullAddress() + "]";
    }
}
