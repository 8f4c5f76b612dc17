package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.nio.net.IConnection;
import com.renrilin.peer.event.ConnectFailedEvent;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.AWorker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles connecting between peers.
 */
public class PeerConnector extends PeerEventAdapter
{

    private static final Logger log = Logger.getLogger( PeerConnector.class.getName() );

    private final IMessageProvider provider;
    private final Peer owner;
    private final ISessionListener peerListener;
    /**
     * At most one pending attempt per remote peer. Guarded by synchronizing on the map itself, and
     * read by the timeout worker.
     */
    private final Map<RemotePeer, PendingConnection> pending = new HashMap<RemotePeer, PendingConnection>();
    private final TimeoutWorker timeoutWorker;
    /**
     * Once set it is never reset. connect() then returns without opening sessions.
     */
    private boolean closed = false;

    /**
     * Construct a new connector.
     * 
     * @param owner
     * @param provider
     */
    PeerConnector( Peer owner, IMessageProvider provider )
    {
        this.owner = owner;
        // Only ConnectFailedEvent is subscribed here, which handleEvent(ConnectFailedEvent) turns
        // into connectionFailed() on the peer.
        this.owner.addListener( this, ConnectFailedEvent.class );
        this.provider = provider;
        peerListener = new PeerSessionListener();
        // The worker thread runs from construction until close().
        timeoutWorker = new TimeoutWorker( "PeerTimeoutWrk" );
        timeoutWorker.start();
    }

    /**
     * Close the connector.
     */
    public void close()
    {
        // Set before clearing pending so that later connect calls return early instead of adding
        // new entries.
        closed = true;
        synchronized( pending )
        {
            // Entries are dropped without cancelConnect(), so attempts already in flight are not
            // cancelled through the factory.
            pending.clear();
        }
        timeoutWorker.stop();
        SystemOut.info( getClass(), "close", "PeerConnector closed." );
    }

    /**
     * @param pending
     */
    final void removePending( RemotePeer pending )
    {
        synchronized( this.pending )
        {
            Object o = this.pending.remove( pending );
            if( o != null )
            {
                log.finest( "PC:: Removed pending connection " + o );
            }
        }
    }

    /**
     * Initiate a connection to a remote peer.
     * 
     * @param target The remote peer
     * @param timeout The max ms to wait for the connection to complete.
     */
    void connect( RemotePeer target, long timeout ) throws PeerException
    {
        connect( target, null, null, timeout );
    }

    /**
     * Initiate a connection to a remote peer.
     * 
     * @param target The remote peer
     * @param bindLocation The local location to bind.
     * @param timeout The max ms to wait for the connection to complete.
     */
    void connect( RemotePeer target, ILocation bindLocation, long timeout ) throws PeerException
    {
        connect( target, null, bindLocation, timeout );
    }

    /**
     * Initiate a connection to a remote peer using the provided remote location.
     * 
     * @param target The remote peer
     * @param remoteLocation The location to which we should connect.<br>
     * <i>NOTE: this parm does not change the data stored in target</i>
     * @param timeout The max ms to wait for the connection to complete.
     */
    void connectAtLocation( RemotePeer target, ILocation remoteLocation, long timeout ) throws PeerException
    {
        connect( target, remoteLocation, null, timeout );
    }

    /**
     * Initiate a connection to a remote peer at a given location.
     * 
     * @param target The remote peer
     * @param remoteLocation The location to which we should connect.<br>
     * <i>NOTE: this parm does not change the data stored in target</i>
     * @param bindLocation Local location where we should bind. Used in NAT traversals.
     * @param timeout The max ms to wait for the connection to complete.
     */
    void connect( RemotePeer target, ILocation remoteLocation, ILocation bindLocation, long timeout ) throws PeerException
    {
        // A closed connector returns silently, without throwing.
        if( closed )
        {
            log.info( "PC:: PeerConnector is closed...skipping connect call. " + target );
            return;
        }

        // Test if peer is already connected.
        if( target.isConnected() )
        {
            log.fine( "PC:: RemotePeer is already connected. " + target );
            return;
        }

        try
        {
            // Force connect state to connecting if we aren't NATing
            if( !target.isTraversing() )
            {
                target.setConnectStateConnecting();
            }

            // Passed to the provider as session attributes. The session listener reads
            // "REMOTE_PEER" back to learn which peer a session belongs to, so both keys must
            // match.
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            map.put( "REMOTE_PEER", target );

            // If no remote location passed in, use standard connection locator
            if( remoteLocation == null )
            {
                remoteLocation = target.getLocation();
            }

            // Double check if connection is scheduled
            synchronized( pending )
            {
                // An older attempt for the same peer is cancelled first to keep one entry per
                // peer. cancelConnect re-enters this lock, which Java monitors allow, and sleeps
                // 100 ms while holding it.
                if( pending.containsKey( target ) )
                {
                    log.finest( "PC:: connect() Cancelling stale connection for " + target + " connect state " + target.getStateAsString() + ", " + this );
                    cancelConnect( target );
                }

                // Open remote session
                try
                {
                    if( log.isLoggable( Level.FINER ) )
                    {
                        log.finer( "PC:: Opening remote session - remoteLocation=" + remoteLocation + ", bindLocation=" + bindLocation + ", timeout=" + timeout + ", target=" + target );
                    }
                    Object sessionData = provider.openRemoteSession( peerListener, remoteLocation, bindLocation, map );
                    // The start time is taken after openRemoteSession returns. A timeout of zero
                    // or less means the worker never cancels this attempt.
                    pending.put( target, new PendingConnection( target, sessionData, System.currentTimeMillis(), timeout ) );
                }
                catch( IOException e )
                {
                    // No pending entry is added on failure, and the connecting state set above is
                    // left as it is.
                    throw new PeerException( "IOExcepton opening remote session. guid=" + target.getGuid() + ", remoteLocation=" + remoteLocation + ", bindLocation=" + bindLocation
                                             + ", timeout=" + timeout + ", " + e, e );
                }
            }
        }
        catch( RemotePeer.InvalidConnectStateException e )
        {
            log.info( "PC:: Invalid connect state, skipping connect " + e );
        }
    }

    /**
     * Starts NAT traversal only when the peer is disconnected and its connect mode equals 2. Every
     * path that does not start calls connectionFailed() while still holding the peer's lock.
     * Returns whether traversal started.
     */
    boolean connectNAT( RemotePeer remote )
    {
        boolean started = false;
        synchronized( remote )
        {
            if( remote.isDisconnected() && remote.getConnectMode() == 2 )
            {
                log.fine( "PC:: Acquiring rendezvous for " + remote.getGuid() );

                // Get rendezvous
                RemotePeer[] rendezvousPeers = owner.findReflectorRendezvousPeers( remote );
                // Only the first rendezvous candidate is used, and the rest are ignored.
                RemotePeer rendezvousPeer = rendezvousPeers.length > 0 ? rendezvousPeers[0] : null;

                if( rendezvousPeer != null )
                {
                    try
                    {
                        log.fine( "PC:: Rendezvous peer found for " + remote.getGuid() + ", rendezvousPeer=" + rendezvousPeer );

                        remote.startActiveContinuation( rendezvousPeer );

                        // Connect active started okay
                        if( remote != null )
                        {
                            started = true;
                        }
                        // Connect already started
                        else
                        {
                            log.warning( "PC:: FAILED TO START ACTIVE NAT! Already running for remote=" + remote );
                        }
                    }
                    catch( RemotePeer.InvalidConnectStateException e )
                    {
                        String msg = "PC:: Invalid connect state, skipping nat start " + e;
                        log.log( Level.WARNING, msg, new DebugException( msg, e ) );
                    }
                }
                else
                {
                    log.fine( "PC:: No rendezvous peers found for " + remote.getGuid() );
                }
            }
            else
            {
                log.fine( "PC:: Already connected/traversing to " + remote.getGuid() );
            }

            // If not started then we failed to connect.
            if( !started )
            {
                remote.connectionFailed();
            }
        }

        return started;
    }

    /**
     * Listen for messaging on a local location. No remote session information is required, it is gathered from the
     * session.
     * 
     * @param location The location to listen
     */
    void listen( ILocation location ) throws PeerException
    {
        // The remote peer is not known yet, so sessions opened here carry no "REMOTE_PEER"
        // attribute.
        try
        {
            provider.openLocalSession( peerListener, location );
        }
        catch( IOException e )
        {
            DebugException ee = new DebugException( e.getMessage(), e, new Object[] { "location=" + location, "owner=" + owner } );
            log.log( Level.WARNING, ee.getMessage(), ee );
            throw new PeerException( "Unable to listen on location " + location, e );
        }
    }

    /**
     * Removes the pending entry for the peer. If the entry has session data, the underlying
     * connection is also cancelled through the provider's factory. An unknown peer does nothing.
     * Casting failures and any other exception are logged, not thrown.
     */
    void cancelConnect( RemotePeer peer )
    {
        synchronized( pending )
        {
            PendingConnection pc = null;
            try
            {
                pc = pending.remove( peer );
                if( pc != null && pc.getSessionData() != null )
                {
                    if( log.isLoggable( Level.FINER ) )
                    {
                        log.finer( "PC:: cancelConnect() closing connection for remote peer=" + peer );
                    }
                    ( (MessageProvider) provider ).getFactory().cancelConnect( (IConnection) pc.getSessionData() );
                    // Sleeps while still holding the pending lock, so every other connect, cancel
                    // or removal waits at least this long.
                    Thread.sleep( 100 );
                }
            }
            catch( Exception e )
            {
                log.log( Level.WARNING, "PC:: Unhandled Exception " + peer, e );
            }
        }
    }

    /**
     * Cancel a local binding.
     * 
     * @param location the local location to cancel
     */
    void cancelListen( ILocation location )
    {
        // After closing, pauses 200 ms. An interrupt ends the pause early and is not passed on.
        provider.closeLocal( location );
        try
        {
            Thread.sleep( 200 );
        }
        catch( InterruptedException e )
        {
        }
    }

    /**
     * Use a Reflector to discover the public address/port of the local peer.
     * 
     * @param cont
     * @throws PeerException
     */
    void reflect( NATContinuation cont ) throws PeerException
    {
        // Learns the local peer's public address from the rendezvous peer's reflector. Any
        // reflection failure, or a rendezvous without reflector information, is raised as
        // PeerException.
        RemotePeer rendezvous = cont.getRendezvousPeer();

        ILocation reflector = rendezvous.getReflectorLocation();
        if( reflector != null )
        {
            InetSocketAddress server = new InetSocketAddress( reflector.getAddress(), reflector.getPort() );
            InetSocketAddress bind = null;

            ILocation bindLocation = cont.getBindLocation();
            if( bindLocation != null )
            {
                bind = new InetSocketAddress( bindLocation.getAddress(), bindLocation.getPort() );
            }

            try
            {
                log.finer( "PC:: Reflecting from " + server + ", binding to " + bind + ", " + cont );
                InetSocketAddress[] results = Reflector.reflect( server, bind );
                // results[0] is the public address and results[1] is the local address actually
                // bound. The bind location is replaced with the bound one so later steps can bind
                // the same local address.
                cont.addPublicLocation( new Location( results[0] ) );
                log.finer( "PC:: Received public address " + results[0] + ", bind address" + results[1] + ", " + cont );
                cont.setBindLocation( new Location( results[1] ) );
            }
            catch( Exception e )
            {
                throw new PeerException( e );
            }
        }
        else
        {
            throw new PeerException( "PC:: No reflector information provided by rendezvous " + rendezvous );
        }

    }

    /**
     * Also receives the ConnectFailedEvent published by sessionEnded, so a failed start always
     * ends in connectionFailed() on the peer.
     */
    public void handleEvent( ConnectFailedEvent event )
    {
        RemotePeer remote = event.getTargetPeer();
        log.finer( "PC:: ConnectFailedEvent caused by " + event.getCause() + ", remote=" + remote );
        remote.connectionFailed();
    }

    /**
     * Binds started and ended sessions to their remote peers, starts and tears down the owner's agents and publishes
     * the resulting connect events to the owner.
     */
    class PeerSessionListener implements ISessionListener, MessageConstants
    {
        /**
         * Synchronized on the listener, so session starts are handled one at a time. A session
         * without a "REMOTE_PEER" attribute still publishes ConnectedEvent, with a null remote.
         */
        private synchronized void initSession( final Session session )
        {
            // Remote peer is already registered if a connection was established by the active connector.
            // We get the remote peer from the session so if we are the initiator we can correctly determine
            // who this session is for.
            RemotePeer remote = (RemotePeer) session.get( "REMOTE_PEER" );
            if( remote != null )
            {
                log.finest( "PC:: Session started for remote=" + remote );
                remote.setSession( session );
                // Only non-local sessions send IdentifierMessage2. A failed send is logged, and
                // ConnectedEvent is still published.
                if( !session.isLocal() )
                {
                    // Acquire external location if we reflected, pass null if no info
                    Location reflectorLocation = null;
                    if( owner.getReflector() != null )
                    {
                        reflectorLocation = owner.getReflector().getExternalLocation();
                    }
                    try
                    {
                        IdentifierMessage2 msg = new IdentifierMessage2( owner.getLocation(), reflectorLocation, remote.getLocation() );
                        session.sendMessage( msg );
                    }
                    catch( MessagingClosed e )
                    {
                        log.warning( "PC:: MessagingClosed while sending IdentifierMessage2 to " + remote );
                    }
                    catch( Exception e )
                    {
                        log.log( Level.WARNING, "PC:: Unable to send IdentifierMessage - remote=" + remote, e );
                    }
                }
            }
            else
            {
                log.finer( "PC:: Session " + session.getSessionId() + " started, awaiting remote information,." );
            }
            // fire the connected event to any listeners
            owner.publish( new ConnectedEvent( owner, remote ) );
        }

        /**
         * @see com.renrilin.messaging.ISessionListener#sessionCreated(com.renrilin.messaging.Session)
         */
        public void sessionCreated( Session s )
        {
            // Agents are started on creation, before sessionReady binds the session to its peer.
            owner.startUpAgents( s );
        }

        /**
         * @see com.renrilin.messaging.ISessionListener#sessionReady(com.renrilin.messaging.Session)
         */
        public void sessionReady( Session session )
        {
            initSession( session );
        }

        /**
         * @see com.renrilin.messaging.ISessionListener#sessionEnded(com.renrilin.messaging.Session)
         */
        public void sessionEnded( Session session )
        {
            // Agents are torn down first, before any connect state changes or events.
            owner.tearDownAgents( session );
            long sessionId = session.getSessionId();
            RemotePeer remote = (RemotePeer) session.get( "REMOTE_PEER" );
            if( remote != null )
            {
                // cancel any outstanding connection attempt
                cancelConnect( remote );
                // If Traversing, allow continuation handlers to release, they will send back proper states.
                if( !remote.isTraversing() )
                {
                    // Close the session - if there was an exception while it was starting it may not be available to
                    // be
                    // closed and that is okay
                    if( session.getStartException() != null )
                    {
                        // A failed start changes nothing for a peer that is already connected, for
                        // example through another session.
                        if( !remote.isConnected() )
                        {
                            try
                            {
                                session.close();
                                remote.setConnectStateDisconnected();

                                owner.publish( new ConnectFailedEvent( owner, remote, session.getStartException() ) );
                            }
                            catch( RemotePeer.InvalidConnectStateException e )
                            {
                                // if we've connected in the meantime (multiple sessions) this is okay, we'll be
                                // silent
                                if( remote.isConnected() )
                                {
                                    log.fine( "PC:: Invalid connect state...connected during session ended so ignore, remote=" + remote );
                                }
                                else
                                {
                                    String msg = "PC:: Invalid connect state during sessionEnded after failed connect " + e;
                                    log.log( Level.WARNING, msg, new DebugException( msg, e ) );
                                }
                            }
                        }
                        else
                        {
                            log.fine( "PC:: Ignored failed connect for connected remote peer, remote=" + remote );
                        }
                    }
                    else
                    {
                        // Session may be null if our remote is having trouble finishing the handshake
                        Session s = remote.getSession();
                        // Only the session currently bound to the peer disconnects it. The end of
                        // an older, replaced session is ignored.
                        if( s != null && s.getSessionId() == sessionId )
                        {
                            log.finer( "PC:: Session ended, sessionId=" + sessionId + ", s=" + s + ", remote=" + remote );
                            s.close();

                            // a very late sessionEnded call can cause an InvalidConnectStateException
                            try
                            {
                                remote.setConnectStateDisconnected();
                                owner.publish( new DisconnectedEvent( owner, remote, s ) );
                            }
                            catch( RemotePeer.InvalidConnectStateException e )
                            {
                                log.warning( "PC:: Invalid connect state during sessionEnded after being connected" + e );
                            }
                        }
                    }
                }
            }
        }
    }

    /** Private class used to store a pending connection object */
    private class PendingConnection
    {
        /**
         * Immutable record of one attempt; startTime is in epoch milliseconds.
         */
        private final RemotePeer remotePeer;
        private final Object sessionData;
        private final long startTime;
        private final long timeout;

        /**
         * @param remotePeer
         * @param sessionData
         * @param startTime
         */
        public PendingConnection( RemotePeer remotePeer, Object sessionData, long startTime, long timeout )
        {
            this.remotePeer = remotePeer;
            this.sessionData = sessionData;
            this.startTime = startTime;
            this.timeout = timeout;
        }

        public RemotePeer getRemotePeer()
        {
            return remotePeer;
        }

        public Object getSessionData()
        {
            return sessionData;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public long getTimeout()
        {
            return timeout;
        }

        @Override
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append( "PendingConnection[" );
            buffer.append( "timeout(ms) = " ).append( timeout );
            buffer.append( ", startTime = " ).append( new Date( startTime ) );
            buffer.append( ", remotePeer = " ).append( remotePeer );
            buffer.append( ", sessionData = " ).append( sessionData );
            buffer.append( "]" );
            return buffer.toString();
        }
    }

    /** Private class used to monitor and cancel any pending connection attempts that have timed out. */
    private class TimeoutWorker extends AWorker
    {
        public TimeoutWorker( String threadName )
        {
            super( threadName );
        }

        protected void doWork() throws Exception
        {
            // Copies the entries under the lock and checks them outside it, because cancelConnect
            // takes the same lock and sleeps.
            Collection<PendingConnection> pending = null;

            synchronized( PeerConnector.this.pending )
            {
                pending = new ArrayList<PendingConnection>( PeerConnector.this.pending.values() );
            }
            for( PendingConnection pc : pending )
            {
                long timeout = pc.getTimeout();
                // If the timeout is negative or zero, no timeout...lets wait forever
                if( timeout > 0 && System.currentTimeMillis() - pc.getStartTime() > timeout && !pc.getRemotePeer().isConnected() )
                {
                    log.finer( "PC:: Cancelling connection attempt due to timeout - pending connection=" + pc );
                    cancelConnect( pc.getRemotePeer() );
                }
            }

            // Sleep for a while
            synchronized( this )
            {
                // Waits on the worker itself, so a notify on it ends the pause early.
                this.wait( 5000 );
            }
        }

        protected boolean handleException( Throwable e )
        {
            log.log( Level.WARNING, "PC:: Exception in TimeoutWorker " + e, e );
            return true;
        }

        @Override
        public void finish() throws Exception
        {
            super.finish();

            SystemOut.info( this.getClass(), "finish", "PeerConnector.TimeoutWorker stopped." );
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "PeerConnector[" );
        synchronized( pending )
        {
            buffer.append( "#pending = " ).append( pending.size() );
        }
        buffer.append( ", closed = " ).append( closed );
        buffer.append( "]" );
        return buffer.toString();
    }
}
