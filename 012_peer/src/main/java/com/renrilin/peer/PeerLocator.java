package com.renrilin.peer;

import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerNotFoundMessage;
import com.renrilin.peer.util.PeerLocker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains functionality to locate a node on the network.
 * <p>
 * This funcitionality is composed of two parts: <br>
 * #1. It is possible to search against an exact peer ID - which is referenced to as "find" or "find peer" - see
 * {@link #find(long peerIdToFind)} <br>
 * #2. It is possible to search for all peers rendezvous. By providing a ID that may not match any peer - it possible to
 * find a set of peers able to process rendezvous - see {@link #findRendezvousPeers(long peerIdToFind)} <br>
 */
class PeerLocator
{
    private static final Logger log = Logger.getLogger( PeerLocator.class.getName() );
    /**
     * The constructor always overwrites this default.
     */
    private long timeout = 10 * 1000; // time to wait for a search response
    private final Peer owner;
    /**
     * Lock records keyed by peer id, shared by the searching thread and update(), which delivers
     * answers.
     */
    private final PeerLocker locker = new PeerLocker();

    /**
     * Ctor
     */
    public PeerLocator( Peer owner, long timeout )
    {
        this.owner = owner;
        this.timeout = timeout;
    }

    /**
     * Find peers that are capable of acting as rendezvous for the given peer id.
     * 
     * @param peerIdToFind The peer id to rendezvous for
     * @return An array containing the rendezvous peers
     */
    public RemotePeer[] findRendezvousPeers( long peerIdToFind )
    {
        return findRendezvousPeers( peerIdToFind, false );
    }

    /**
     * Find peers that are capable of acting as rendezvous for the given peer id.
     * 
     * @param peerIdToFind The peer id to rendezvous for
     * @param reflectorPeerOnly only ask peers that offer a Reflector
     * @return An array containing the rendezvous peers
     */
    public RemotePeer[] findRendezvousPeers( long peerIdToFind, boolean reflectorPeerOnly )
    {
        // Take a snapshot of peers at time of find
        RemotePeerList list = owner.getPeerList();
        // Taken as a snapshot, so peers that connect during the search are not asked.
        List peers = list.getConnectedPeers();
        ArrayList connectedPeers = new ArrayList();

        // Possibly check for stale element
        locker.removeLock( peerIdToFind );

        // Grab a lock record for the duration
        PeerLocker.Lock lock = locker.getLock( peerIdToFind );

        // Attempt to find peerIdToFind on all peers
        Iterator iter = peers.iterator();
        // Peers are asked one at a time, each waiting up to timeout. Example: 5 connected peers
        // with a 10 s timeout can block for about 50 s. A peer counts as a rendezvous when its
        // answer is a location.
        while( iter.hasNext() )
        {
            RemotePeer remote = (RemotePeer) iter.next();
            // The peer being searched for is never used as its own rendezvous.
            if( remote.getGuid() == peerIdToFind )
            {
                if( log.isLoggable( Level.FINEST ) )
                {
                    log.finest( "FIND RENDEZVOUS: Skipping remote peer that IS who we are trying to find - peerIdToFind=" + peerIdToFind + ", remote=" + remote );
                }
                continue;
            }

            // Skip if this remote peer does not offer a Reflector
            if( reflectorPeerOnly && ( remote.getReflectorLocation() == null ) )
            {
                if( log.isLoggable( Level.FINEST ) )
                {
                    log.finest( "FIND RENDEZVOUS: Skipping remote peer that does not offer Reflector - peerIdToFind=" + peerIdToFind + ", remote=" + remote );
                }
                continue;
            }

            // Find the node, wait for result
            synchronized( lock )
            {
                try
                {
                    remote.sendMessage( new FindPeerMessage( peerIdToFind ) );
                    // wait() releases the lock's monitor so update() can deliver a result. A
                    // timeout falls through to getResult just like an answer does.
                    lock.wait( timeout ); // block until other thread notifies
                }
                catch( InterruptedException e )
                {
                    // Keeps the interrupt status; no further peer is asked.
                    Thread.currentThread().interrupt();
                }
                catch( PeerUnavailableException e )
                {
                    log.warning( "PeerUnavailableException in findRendezvousPeers() - remote=" + remote );
                }
                catch( Throwable e )
                {
                    log.log( Level.WARNING, "Unhandled", e );
                }

                // Retrieve
                PeerLocation result = (PeerLocation) lock.getResult();
                if( result != null )
                {
                    connectedPeers.add( remote );
                }
                if( Thread.currentThread().isInterrupted() )
                {
                    break;
                }
            }
        }

        // Return the result
        return (RemotePeer[]) connectedPeers.toArray( new RemotePeer[connectedPeers.size()] );
    }

    /**
     * find a node on the network given its peer id.
     * <p>
     * If the peer is in the local peer list its location is returned directly, otherwise each connected peer is asked
     * in turn until one of them reports the location.
     * 
     * @param peerIdToFind the peer ID to find.
     * 
     * @return a <code>PeerLocation</code> if found, <code>null</code> otherwise.
     */
    public PeerLocation find( long peerIdToFind )
    {
        // Check to see first if we have it locally
        RemotePeerList list = owner.getPeerList();
        // A peer already in the local list is returned without sending any message.
        if( list.contains( peerIdToFind ) )
        {
            return list.getPeer( peerIdToFind ).getLocation();
        }

        // Take a snapshot of peers at time of find
        List peers = list.getConnectedPeers();

        // Possibly check for stale element
        locker.removeLock( peerIdToFind );

        // Grab a lock record for the duration
        PeerLocker.Lock lock = locker.getLock( peerIdToFind );

        // Attempt to find peerIdToFind on all peers
        Iterator iter = peers.iterator();
        // Stops at the first peer that reports a location, so the remaining peers are not asked.
        // Returns null after every peer has been asked, or at once (keeping the interrupt status)
        // when the waiting thread is interrupted.
        while( iter.hasNext() )
        {
            RemotePeer remote = (RemotePeer) iter.next();

            // Find the node, wait for result
            synchronized( lock )
            {
                PeerLocation result;
                try
                {
                    remote.sendMessage( new FindPeerMessage( peerIdToFind ) );
                    lock.wait( timeout ); // block until other thread notifies
                }
                catch( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    return (PeerLocation) lock.getResult();
                }
                catch( PeerUnavailableException e )
                {
                    log.warning( "PeerUnavailableException in find() - remote=" + remote );
                }
                catch( Throwable e )
                {
                    log.log( Level.WARNING, "Unhandled", e );
                }

                // Retrieve
                result = (PeerLocation) lock.getResult();
                if( result != null )
                {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Update completed location searches.
     * 
     * @param message
     */
    void update( PeerFoundMessage message )
    {
        // Wakes the search waiting on this peer id and passes it the found location.
        long peerId = message.getLocation().getPeerId();
        locker.notifyLock( peerId, message.getLocation() );
    }

    void update( PeerNotFoundMessage message )
    {
        long peerId = message.getPeerId();
        // Delivers null, which the waiting search treats as this peer not knowing the location.
        locker.notifyLock( peerId, null );
    }
}
