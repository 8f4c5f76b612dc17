package com.renrilin.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.peer.event.ConnectFailedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.event.PeerEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Peers on loopback, each on a free port: two join and find a third through the first; one fails
 * to reach a closed port; one reaches a peer other than the one it expects and is turned away.
 */
public class PeerConnectTest
{
    private static final String LOOPBACK = "127.0.0.1";

    private final List<Peer> peers = new ArrayList<Peer>();

    @BeforeClass
    public static void startFactory()
    {
        PeerFactory.getInstance().start();
    }

    @AfterClass
    public static void stopFactory()
    {
        PeerFactory.getInstance().stop();
    }

    @After
    public void closePeers()
    {
        for ( Peer p : peers )
        {
            p.close();
        }
    }

    @Test
    public void peersJoinAndFindEachOther() throws Exception
    {
        Peer a = listeningPeer( 7101L );
        Peer b = listeningPeer( 7102L );
        Peer c = listeningPeer( 7103L );
        Recorder joinsA = record( a, JoinEvent.class );
        Recorder joinsB = record( b, JoinEvent.class );

        b.getPeerList().connectPeer( new PeerLocation( a.getGuid(), LOOPBACK, a.getLocation().getPort() ) );
        assertEquals( a.getGuid(), joinsB.next().getTargetPeer().getGuid() );
        assertEquals( b.getGuid(), joinsA.next().getTargetPeer().getGuid() );
        assertTrue( b.getPeerList().getPeer( a.getGuid() ).isConnected() );

        c.getPeerList().connectPeer( new PeerLocation( a.getGuid(), LOOPBACK, a.getLocation().getPort() ) );
        assertEquals( c.getGuid(), joinsA.next().getTargetPeer().getGuid() );

        // b does not know c: it asks a, which answers with the location c told it.
        PeerLocation found = b.find( c.getGuid() );
        assertNotNull( found );
        assertEquals( c.getGuid(), found.getPeerId() );
        assertEquals( c.getLocation().getPort(), found.getPort() );
        // a knows no peer 7999 and answers so.
        assertNull( b.getPeerLocator().find( 7999L ) );
    }

    @Test
    public void connectToClosedPortFails() throws Exception
    {
        Peer d = listeningPeer( 7104L );
        Recorder failures = record( d, ConnectFailedEvent.class );

        d.getPeerList().connectPeer( new PeerLocation( 7105L, LOOPBACK, freePort() ) );
        ConnectFailedEvent event = (ConnectFailedEvent) failures.next();
        assertEquals( 7105L, event.getTargetPeer().getGuid() );
        assertNotNull( event.getCause() );
        assertTrue( !event.getTargetPeer().isConnected() );
    }

    @Test
    public void peerThatIsNotTheTargetClosesTheSession() throws Exception
    {
        Peer a = listeningPeer( 7106L );
        Peer b = listeningPeer( 7107L );
        Recorder endsB = record( b, DisconnectedEvent.class );

        // b expects peer 7999 at a's port: a is not the intended target and closes the session.
        b.getPeerList().connectPeer( new PeerLocation( 7999L, LOOPBACK, a.getLocation().getPort() ) );
        assertEquals( 7999L, endsB.next().getTargetPeer().getGuid() );
        assertTrue( !b.getPeerList().getPeer( 7999L ).isConnected() );
        assertNull( a.getPeerList().getPeer( b.getGuid() ) );
    }

    private Peer listeningPeer( long guid ) throws Exception
    {
        Peer p = PeerFactory.getInstance().create( guid );
        peers.add( p );
        p.listen( LOOPBACK, freePort() );
        return p;
    }

    private static Recorder record( Peer p, Class<?> eventType )
    {
        Recorder r = new Recorder();
        p.addListener( r, eventType );
        return r;
    }

    private static int freePort() throws IOException
    {
        ServerSocket s = new ServerSocket( 0, 1, InetAddress.getByName( LOOPBACK ) );
        try
        {
            return s.getLocalPort();
        }
        finally
        {
            s.close();
        }
    }

    /** Keeps the events it is given, for the test thread to wait on. */
    public static class Recorder extends PeerEventAdapter
    {
        private final BlockingQueue<PeerEvent> events = new LinkedBlockingQueue<PeerEvent>();

        @Override
        public void handleEvent( JoinEvent event )
        {
            events.add( event );
        }

        @Override
        public void handleEvent( DisconnectedEvent event )
        {
            events.add( event );
        }

        public void handleEvent( ConnectFailedEvent event )
        {
            events.add( event );
        }

        PeerEvent next() throws InterruptedException
        {
            PeerEvent e = events.poll( 10, TimeUnit.SECONDS );
            assertNotNull( "no event within 10 s", e );
            return e;
        }
    }
}
