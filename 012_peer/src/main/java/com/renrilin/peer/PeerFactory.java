/*
 * Provides one shared factory for the JVM. It creates peers and records them, and it owns the
 * message provider they use. start() starts the provider, creating a default one first if none was
 * set. stop() closes every recorded peer and then stops the provider. To use a custom provider,
 * set it before start().
 */
package com.renrilin.peer;

import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.utils.UniqueId;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Singleton factory that creates and tracks the peers of this host and owns the shared message provider.
 */
public class PeerFactory
{
    private static final Logger log = Logger.getLogger( PeerFactory.class.getName() );

    /**
     * Created eagerly when the class loads; the private constructor lets getInstance() hand out
     * only this instance.
     */
    private static final PeerFactory self = new PeerFactory();
    private IMessageProvider provider;
    private boolean isStarted = false;
    private final List peerInstances = new ArrayList();

    private PeerFactory()
    {
    }

    public boolean isStarted()
    {
        return this.isStarted;
    }

    RemotePeer createRemote( Peer owner, PeerLocation remoteLocation )
    {
        return new RemotePeer( owner, remoteLocation );
    }

    public Peer create()
    {
        return create( UniqueId.generateId() );
    }

    public synchronized Peer create( long uid )
    {
        // Each peer gets a location of localhost:4242; only the uid differs between peers.
        Peer peer = new Peer( new PeerLocation( uid, "localhost", 4242 ) );
        this.peerInstances.add( peer );
        return peer;
    }

    /**
     * A provider set after start() is not started by start(), but stop() will stop it.
     */
    public void setMessageProvider( IMessageProvider provider )
    {
        this.provider = provider;
    }

    public IMessageProvider getMessageProvider()
    {
        return this.provider;
    }

    public synchronized void start()
    {
        if( !this.isStarted )
        {
            if( this.provider == null )
            {
                // The default provider is created only when none was set before the first start.
                this.provider = new MessageProvider();
            }
            this.provider.start();
            this.isStarted = true;
        }
        else
        {
            // A second start() does not start the provider again.
            log.warning( "Request to start service that is already running" );
        }
    }

    public synchronized void stop()
    {
        if( this.isStarted )
        {
            // Loops over a copy, so a peer removed from peerInstances while it closes (for example
            // through closePeer) does not disturb the loop.
            Peer[] peers = (Peer[]) this.peerInstances.toArray( new Peer[this.peerInstances.size()] );
            for( Peer element : peers )
            {
                element.close();
            }
            if( this.provider != null )
            {
                this.provider.stop();
            }
            this.isStarted = false;
            SystemOut.info( this.getClass(), "stop", "PeerFactory stopped." );
        }
    }

    synchronized void closePeer( Peer peer )
    {
        this.peerInstances.remove( peer );
    }

    public static PeerFactory getInstance()
    {
        return self;
    }
}
