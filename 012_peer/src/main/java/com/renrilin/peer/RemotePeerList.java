/*
 * Keeps the registry of remote peers, keyed by peer id, and runs two background threads that
 * manage their connections. putPeer adds or updates an entry and, when the peer reports it can
 * connect, starts and wakes ConnectWorker. Each ConnectWorker pass runs at most every 2 seconds,
 * and otherwise every 15. It walks the peers, makes host or public connect attempts and queues NAT
 * traversals, starting only one traversal at a time. ConnectedWorker, started in the constructor,
 * sends keep-alives to connected peers every 120 seconds and disconnects those without an open
 * session, with a failed send or gone silent. The peers map and traverseQueue each use their own
 * monitor, and stop() halts both workers before removing and disconnecting every peer.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemotePeerList
{
    private static final Logger log = Logger.getLogger( RemotePeerList.class.getName() );

    /**
     * Longest time, in milliseconds, that the connect worker waits between passes when nobody
     * wakes it: 15 000 ms.
     */
    private static final long CONNECT_INTERVAL = 1000 * 15;
    /**
     * Minimum spacing of 2 000 ms between the end of one connect pass and the start of the next,
     * even when woken early.
     */
    private static final long CONNECT_MIN_INTERVAL = 1000 * 2;
    /**
     * Pause of 120 000 ms that the connected worker takes after each keep-alive pass.
     */
    private static final long CONNECTED_INTERVAL = 1000 * 120;

    private final Peer owner;
    private final ConnectWorker connectWorker;
    private final ConnectedWorker connectedWorker;

    // All remote peers, keyed by uid.
    private final Map<Long, RemotePeer> peers = new HashMap<Long, RemotePeer>();

    // Disconnected peers that need to have NAT traversals.
    private final LinkedHashMap<Long, RemotePeer> traverseQueue = new LinkedHashMap<Long, RemotePeer>();
    /**
     * Peer whose NAT traversal was last started; while it still reports isTraversing,
     * manageTraversals starts no other traversal.
     */
    private RemotePeer traversing;

    /**
     * Only the connected worker starts here; the connect worker starts lazily, the first time
     * putPeer sees a connectable peer.
     */
    public RemotePeerList( Peer owner )
    {
        this.owner = owner;
        connectWorker = new ConnectWorker();
        connectedWorker = new ConnectedWorker();
        connectedWorker.start();
    }

    /**
     * Both workers are only signalled; a connect pass already running can still finish while the
     * peers are being removed below.
     */
    void stop()
    {
        log.info( "RPL:: Stopping RemotePeerList.  Stopping workers and removing all peers. #peers=" + size() );
        connectWorker.stop();
        connectedWorker.stop();

        removeAndDisconnectAllPeers();
    }

    /**
     * Passes connect=false, so a new peer gets no default host location, yet the connect worker is
     * still started if the peer reports itself connectable.
     */
    public RemotePeer addPeer( PeerLocation location )
    {
        return putPeer( location, null, null, false );
    }

    public RemotePeer connectPeer( PeerLocation location )
    {
        return connectPeer( location, null, null );
    }

    /**
     * With connect=true, a newly created peer with no host location uses its own PeerLocation as
     * host location; an existing peer gets no such default.
     */
    public RemotePeer connectPeer( PeerLocation location, ILocation hostLocation, ILocation publicLocation )
    {
        return putPeer( location, hostLocation, publicLocation, true );
    }

    /**
     * Lookup and insert share one lock on peers, so two callers with the same peer id end up with
     * the same RemotePeer object. An existing entry keeps its object and only gets the new
     * location. Host and public locations are replaced only when non-null, so null arguments keep
     * earlier values. Logging and waking the worker happen after the lock is released.
     */
    private RemotePeer putPeer( PeerLocation location, ILocation hostLocation, ILocation publicLocation,
                                boolean connect )
    {
        assert location != null : "location is null when putting a remote peer!";
        boolean added = false;
        RemotePeer remote = null;
        synchronized ( peers )
        {
            remote = getPeer( location.getPeerId() );
            if ( remote == null )
            {
                added = true;
                remote = PeerFactory.getInstance().createRemote( owner, location );
                // Make sure host location is available if connecting.
                if ( connect && hostLocation == null )
                {
                    if ( finer() )
                    {
                        log.finer( "RPL:: RemotePeer did not have a host location. Using " + location + ", " + remote );
                    }
                    hostLocation = location;
                }
                peers.put( new Long( location.getPeerId() ), remote );
            }
            else // Peer remains in peer list, update data.
            {
                remote.setLocation( location );
            }

            if ( hostLocation != null )
            {
                remote.setHostLocation( hostLocation );
            }
            if ( publicLocation != null )
            {
                remote.setPublicLocation( publicLocation );
            }
        }

        if ( added )
        {
            log.fine( "RPL:: RemotePeer added: " + remote );
        }
        else if ( log.isLoggable( Level.FINER ) )
        {
            log.finer( "RPL:: RemotePeer updated: " + remote );
        }

        // Should we attempt to connect to the remote?
        if ( remote.isConnectable() )
        {
            connectWorker.start();
            connectWorker.wakeup();
        }
        return remote;
    }

    public RemotePeer getPeer( long uid )
    {
        RemotePeer peer;
        synchronized ( peers )
        {
            peer = peers.get( uid );
        }
        return peer;
    }

    /**
     * Matches by the peer's guid, so another RemotePeer object with the same id also counts as
     * contained.
     */
    public boolean contains( RemotePeer peer )
    {
        return contains( peer.getGuid() );
    }

    public boolean contains( long uid )
    {
        boolean containsKey;
        synchronized ( peers )
        {
            containsKey = peers.containsKey( uid );
        }
        return containsKey;
    }

    public int size()
    {
        int size;
        synchronized ( peers )
        {
            size = peers.size();
        }
        return size;
    }

    /**
     * Iterates a snapshot, so each removal can change the map without disturbing the loop.
     */
    void removeAndDisconnectAllPeers()
    {
        List<RemotePeer> peers = getPeers();
        for ( RemotePeer peer : peers )
        {
            removeAndDisconnectPeer( peer.getGuid() );
        }
    }

    /**
     * Remove and disconnect the peer.
     * @return The removed peer.
     */
    public RemotePeer removeAndDisconnectPeer( long uid )
    {
        RemotePeer remote = null;
        synchronized ( peers )
        {
            remote = peers.remove( new Long( uid ) );
        }
        if ( remote != null )
        {
            remote.disconnect();
            log.fine( "RPL:: RemotePeer removed and disconnected: " + remote );
        }
        return remote;
    }

    /**
     * The state check and removal share one lock; connected or unknown peers are left in place,
     * and a removed peer is not disconnected again.
     */
    public void removeIfDisconnected( long uid )
    {
        RemotePeer remote = null;
        synchronized ( peers )
        {
            Long key = new Long( uid );
            remote = peers.get( key );
            if ( remote != null && remote.isDisconnected() )
            {
                peers.remove( key );
                log.fine( "RPL:: Disconnected RemotePeer removed: " + remote );
            }
            else
            {
                log.finer( "RPL:: Removing but still connected or not found: " + remote );
            }
        }
    }

    /**
     * Filters under the lock into a new list; connection states may change once the list is
     * returned.
     */
    public List<RemotePeer> getConnectedPeers()
    {
        ArrayList<RemotePeer> peers;
        synchronized ( this.peers )
        {
            peers = new ArrayList<RemotePeer>();
            for ( Iterator<RemotePeer> i = this.peers.values().iterator(); i.hasNext(); )
            {
                RemotePeer p = i.next();
                if ( p.isConnected() )
                {
                    peers.add( p );
                }
            }
        }
        return peers;
    }

    /**
     * Returns a copy so callers can iterate and call back into this class without holding the
     * lock.
     */
    public List<RemotePeer> getPeers()
    {
        synchronized ( peers )
        {
            List list = new ArrayList( peers.values() );
            return list;
        }
    }

    /**
     * Dumps each peer and the worker states at CONFIG level, using a snapshot of the peers.
     */
    public void log()
    {
        List<RemotePeer> peers = getPeers();
        for ( Iterator<RemotePeer> ir = peers.iterator(); ir.hasNext(); )
        {
            RemotePeer rp = ir.next();
            log.config( "RemotePeerList.peer=" + rp );
        }
        log.config( "RemotePeerList.connectWorker=" + connectWorker );
        log.config( "RemotePeerList.connectedWorker=" + connectedWorker );
        log.config( "RemotePeerList.#traverseQueue=" + traverseQueue.size() );
        log.config( "RemotePeerList.traversing=" + traversing );
    }

    /**
     * Takes the two locks one after the other, never nested, so the peers and queue shown may come
     * from slightly different moments.
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append( "RemotePeerList[" );

        synchronized ( peers )
        {
            buffer.append( "peers = " ).append( peers );
        }

        synchronized ( traverseQueue )
        {
            buffer.append( "traverseQueue = " ).append( traverseQueue );
        }

        buffer.append( "]" );

        return buffer.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // CONNECT LOGIC
    private final void manageConnectedRemotePeers()
    {
        List<RemotePeer> peers = getPeers();
        Level lvl = owner.isHost() ? Level.INFO : Level.FINER;
        log.log( lvl, "RPL:: Managing connected remote peers - total #peers=" + peers.size() );
        int numConnected = 0;
        int numFailedConnectedCheck = 0;
        for ( RemotePeer remotePeer : peers )
        {
            if ( remotePeer.isConnected() )
            {
                ++numConnected;
                if ( manageConnected( remotePeer ) )
                    ++numFailedConnectedCheck;
            }
        }
        log.log( lvl, "RPL:: DONE Managing connected remote peers. numConnected=" + numConnected +
            ", numFailedConnectedCheck=" + numFailedConnectedCheck );
    }

    /**
     * Returns true when it disconnected the peer. The session check comes first because a
     * keep-alive needs a session. The keep-alive is sent before the silence check, so a peer due
     * both gets one more keep-alive before possibly being dropped.
     */
    private final boolean manageConnected( RemotePeer remotePeer )
    {
        Session session = remotePeer.getSession();
        if ( session == null || session.isClosed() )
        {
            log.info( "RPL:: RemotePeer is connected but there is no Session!!  Disconnecting. " + remotePeer + ", " +
                session );
            remotePeer.disconnect();
            return true;
        }

        boolean sendKeepAlive = remotePeer.shouldSendKeepAlive();
        if ( sendKeepAlive ) // Send the keep-alive to this node.
        {
            if ( RemotePeerList.finest() )
            {
                log.finest( "RPL:: Sending keep alive to " + remotePeer );
            }
            try
            {
                session.sendMessageWithoutBlocking( new KeepAliveMessage() );
                // The sent time is recorded only after the non-blocking send returns without an
                // exception.
                remotePeer.setKeepAliveSentTime();
            }
            catch ( MessageException e )
            {
                log.info( "RPL:: Failed to send keep alive, disconnecting remote peer. " + remotePeer + ", " +
                    session + ", " + e );
                remotePeer.disconnect();
                return true;
            }
        }

        if ( remotePeer.shouldDisconnectSilent() )
        {
            log.info( "RPL:: Disconnecting inactive peer. " + remotePeer );
            remotePeer.disconnect();
            return true;
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // DISCONNECTED CONNECT LOGIC

    private final void manageDisconnectedRemotePeers()
    {
        List<RemotePeer> peers = getPeers();
        log.finer( "RPL:: Managing disconnected remote peers - #peers=" + peers.size() );
        for ( RemotePeer remotePeer : peers )
        {
            if ( contains( remotePeer ) )
            {
                if ( remotePeer.shouldDisconnectStalled() )
                {
                    log.info( "RPL:: Disconnecting RemotePeer that is stalled connecting or traversing. " + remotePeer );
                    remotePeer.disconnect();
                }
                manageDisconnected( remotePeer );
                remotePeer.clearStoppedContinuations();
            }
        }
        manageTraversals();
        log.finer( "RPL:: DONE Managing disconnected remote peers." );
    }

    /**
     * Does nothing unless the peer says it should connect. Mode 0 also publishes a ConnectingEvent
     * carrying the attempt count, mode 1 does not, and mode 2 only queues the peer. Any exception
     * marks the peer disconnected and failed.
     */
    private void manageDisconnected( RemotePeer remotePeer )
    {
        if ( remotePeer.shouldConnect() )
        {
            try
            {
                // Connect modes: 0 = host, 1 = public, 2 = NAT traversal.
                int mode = remotePeer.getConnectMode();
                if ( mode == 0 )
                {
                    owner.publish( new ConnectingEvent( remotePeer.getConnectAttempts(), owner, remotePeer ) );

                    ILocation hostLocation = remotePeer.getHostLocation();
                    log.finer( "RPL:: " + "Attempting HOST connect to " + hostLocation.getFullAddress() + ", " +
                        remotePeer );
                    owner.getPeerConnector().connectAtLocation( remotePeer, hostLocation, remotePeer.getConnectTimeout() );
                }
                else if ( mode == 1 )
                {
                    ILocation publicLocation = remotePeer.getPublicLocation();
                    log.finer( "RPL:: " + "Attempting PUBLIC connect to " + publicLocation.getFullAddress() + ", " +
                        remotePeer );
                    owner.getPeerConnector().connectAtLocation( remotePeer, publicLocation,
                                                                remotePeer.getConnectTimeout() );
                }
                else if ( mode == 2 )
                {
                    log.finer( "RPL:: Adding to TRAVERSE queue. " + remotePeer );
                    enqueueForTraverse( remotePeer );
                }
                else
                {
                    // The RuntimeException is caught by the generic handler below, so an unknown
                    // mode is treated as a failed connect.
                    throw new RuntimeException( "RPL:: Unexpected connect mode! - " + remotePeer );
                }
            }
            catch ( PeerException e )
            {
                log.warning( "RPL:: PeerException attempting to connect. " + remotePeer + " e=" + e );
                remotePeer.disconnect();
                remotePeer.connectionFailed();
            }
            catch ( Exception e )
            {
                log.log( Level.WARNING, "RPL:: Unexcepted exception trying to connect! " + remotePeer + ", " + e, e );
                remotePeer.disconnect();
                remotePeer.connectionFailed();
            }
        }
    }

    /**
     * Adds a disconnected peer to the traverse queue. Attempts to enforce a constraint that the peers in the traverse
     * queue must be disconnected.
     */
    private void enqueueForTraverse( RemotePeer remotePeer )
    {
        synchronized ( traverseQueue )
        {
            if ( remotePeer.isDisconnected() )
            {
                Long key = remotePeer.getGuid();
                if ( !traverseQueue.containsKey( key ) )
                {
                    traverseQueue.put( key, remotePeer );
                }
                else
                {
                    log.finer( "RPL:: Traversals: Remote peer is already in the traverse queue. " + remotePeer );
                }
            }
            else
            {
                log.fine( "RPL:: Traversals: Skip enqueuing peer that is no longer disconnected. " + remotePeer );
            }
        }
    }

    /**
     * Called only from the connect pass, and keeps at most one traversal in flight. Each loop
     * round removes entries from the head until one is still in mode 2 and not connected; skipped
     * entries are dropped. If connectNAT returns false, the loop tries the next one. Example:
     * queue [A connected, B, C] drops A, takes B, and on a refused start tries C. The loop stops
     * when a traversal starts, the queue runs out or the taken peer fails the recheck.
     */
    private void manageTraversals()
    {
        // check if already traversing some other node
        if ( traversing != null && traversing.isTraversing() )
        {
            if ( finer() )
            {
                log.finer( "RPL:: Traversals: Traversing peer in-progress. " + traversing );
            }
            return;
        }

        // set traversing to null in case we aren't current traversing some node
        traversing = null;

        synchronized ( traverseQueue )
        {
            // Handle empty traverse queue.
            if ( traverseQueue.isEmpty() )
            {
                return;
            }

            boolean shouldAttempt = true;
            while ( shouldAttempt )
            {
                // If traverse fails, remove that peer and attempt the next one.
                shouldAttempt = false;
                RemotePeer remote = null;
                for ( Iterator<RemotePeer> iter = traverseQueue.values().iterator(); iter.hasNext(); )
                {
                    RemotePeer tmp = iter.next();
                    // Entries are removed as they are read, so the chosen peer leaves the queue
                    // whether or not its traversal starts.
                    iter.remove();
                    if ( tmp.getConnectMode() == 2 && !tmp.isConnected() )
                    {
                        remote = tmp;
                        break;
                    }
                    log.finer( "RPL:: Traversals: Skipping peer that is no longer traverse OR is connected. " + tmp );
                }

                if ( remote != null )
                {
                    // Following state should have been put in place when enqueued.
                    if ( remote.isDisconnected() && remote.getConnectMode() == 2 )
                    {
                        log.finer( "RPL:: Traversals: Attempting TRAVERSE connect. " + remote );
                        boolean started = owner.getPeerConnector().connectNAT( remote );
                        if ( started )
                        {
                            traversing = remote;
                            log.fine( "RPL:: Traversals: Setting traversing peer. " + traversing );
                        }
                        else
                        {
                            shouldAttempt = true;
                        }
                    }
                    else
                    {
                        log.finer( "RemotePeer is already traversing. " + remote );
                    }
                }
            }
        }
    }

    /**
     * Requests an early connect pass. If the worker has not started, the flag stays set and its
     * first pass skips the 15 s wait.
     */
    public void wakeup()
    {
        connectWorker.wakeup();
    }

    /**
     * Its own monitor guards stopped and notified and is used for the timed waits that pace the
     * connect passes.
     */
    private class ConnectWorker implements Runnable
    {
        private boolean stopped = true;
        private Thread t;
        private boolean notified;
        private long lastRuntime;

        public synchronized void stop()
        {
            stopped = true;
            this.notifyAll();
        }

        /**
         * On the first call stopped is true, so the check never reaches the still-null thread; a
         * dead thread is replaced even when not stopped.
         */
        public synchronized void start()
        {
            if ( stopped || !t.isAlive() )
            {
                stopped = false;
                t = new Thread( this, "RPConnWrk" );
                t.start();
            }
        }

        /**
         * A wakeup that arrives during a pass leaves notified set, so the next loop skips the 15 s
         * wait and waits only for the minimum spacing.
         */
        public void wakeup()
        {
            synchronized ( this )
            {
                notified = true;
                this.notifyAll();
            }
        }

        /**
         * The pass runs outside the monitor, so wakeup and stop callers never block on it.
         * Throwable is caught so one failed pass doesn't end the thread. In that case lastRuntime
         * is not updated.
         */
        public void run()
        {
            for ( ;; )
            {
                // stopped is checked here and again after waiting, so a stop() during the wait
                // ends the loop without running another pass.
                if ( stopped )
                {
                    break;
                }

                try
                {
                    synchronized ( this )
                    {
                        // Wait until time to wakeup to do the next work.
                        if ( !notified )
                        {
                            long delay = CONNECT_INTERVAL;
                            try
                            {
                                this.wait( delay );
                            }
                            catch ( InterruptedException e )
                            {
                                Thread.interrupted(); // Clear it
                            }
                        }

                        // Ensure we space this worker's runs by certain minimum interval.
                        // It can be notified for more immediate attention but should not
                        // run too frequently (or all the time).
                        long diff;
                        // Example: a pass ended at 10 000 ms and a wakeup comes at 10 500, so diff
                        // is 500 and the wait is 1 500 ms; the loop rechecks because another
                        // notify can end the wait early.
                        while ( ( diff = System.currentTimeMillis() - lastRuntime ) < CONNECT_MIN_INTERVAL )
                        {
                            long delay = CONNECT_MIN_INTERVAL - diff;
                            if ( delay < 1 )
                            {
                                delay = 1;
                            }
                            // If the clock moves backward, diff turns negative and the delay
                            // exceeds 2 000, so it is clamped and the loop keeps waiting in 2 000
                            // ms steps.
                            if ( delay > CONNECT_MIN_INTERVAL )
                            {
                                delay = CONNECT_MIN_INTERVAL;
                            }
                            try
                            {
                                this.wait( delay );
                            }
                            catch ( InterruptedException e )
                            {
                                Thread.interrupted(); // Clear it.
                            }
                        }
                        // Cleared only after the waits, so every wakeup received while waiting is
                        // served by this single pass.
                        notified = false;
                        if ( stopped )
                        {
                            break;
                        }
                    }
                    manageDisconnectedRemotePeers();
                    // Measured after the pass ends, so the minimum spacing counts from the end of
                    // a pass rather than its start.
                    lastRuntime = System.currentTimeMillis();
                }
                catch ( Throwable e )
                {
                    log.log( Level.SEVERE, "RPL:: Unexpected exception in reconnect thread! e=" + e, e );
                }
            }
            log.fine( "RPL:: ReconnectWorker stopped for peer " + owner.getGuid() );
        }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();

            buffer.append( LangUtils.getClassShortName( this.getClass() ) ).append( "@" ).append( this.hashCode() )
                .append( "[ " );
            buffer.append( "stopped = " ).append( stopped );
            buffer.append( ", t = " ).append( t );
            buffer.append( ", notified = " ).append( notified );
            buffer.append( ", lastRuntime = " ).append( lastRuntime );
            buffer.append( "]" );

            return buffer.toString();
        }
    }

    /**
     * Each doWork call runs one keep-alive pass first and then waits up to 120 s on its own
     * monitor, so the first pass happens as soon as the worker starts.
     */
    private final class ConnectedWorker extends AWorker
    {
        public ConnectedWorker()
        {
            super( "RPCtdWrk" );
        }

        @Override
        protected void doWork() throws Throwable
        {
            manageConnectedRemotePeers();
            synchronized ( this )
            {
                long delay = CONNECTED_INTERVAL;
                try
                {
                    this.wait( delay );
                }
                catch ( InterruptedException e )
                {
                    // Intentional, clear interrupted.
                    Thread.interrupted();
                }
            }
        }

        /**
         * Wraps the throwable in a DebugException so the WARNING log carries both the message and
         * the stack trace, then returns true.
         */
        protected boolean handleException( Throwable e )
        {
            DebugException d = new DebugException( "Exception in ConnectedWorker " + e, e );
            log.log( Level.WARNING, d.getMessage(), d );
            return true;
        }
    }

    /**
     * Used as guards so that log strings, which call toString on peers, are built only when the
     * level is enabled.
     */
    private static final boolean finer()
    {
        return log.isLoggable( Level.FINER );
    }

    private static final boolean finest()
    {
        return log.isLoggable( Level.FINEST );
    }
}
