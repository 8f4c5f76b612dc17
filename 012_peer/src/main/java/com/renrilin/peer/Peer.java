/*
 * Represents the local end of the peer service. The constructor wires a queue publisher for
 * PeerEvents, the remote peer list, the agent list, a locator, a connector built from the
 * factory's message provider and a reflector, then registers the identifier, locator and NAT
 * agents. Listening goes through the connector on the current PeerLocation, whose peer id doubles
 * as this peer's guid, so the listen overloads first replace the location and then listen on it.
 * Listeners are wrapped before they join the publisher, and the wrapper is the handle for removal.
 * close tears these down in a fixed order, and main starts a standalone peer from a properties
 * file.
 */
package com.renrilin.peer;

import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.LangUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Peer serves as the local host to the peer service. Agents registered on the Peer handle its interactions with other
 * Peers.
 * </p>
 */
public class Peer implements MessageConstants
{
   private static final Logger log = Logger.getLogger(Peer.class.getName());
  
   private PeerLocation location;
   private final QueuePublisher publisher;
   private final RemotePeerList peerList;
   private final PeerLocator locator;
   private final PeerAgentList agentList;
   private final PeerConnector connector;
   private final Reflector reflector;

   Peer( PeerLocation location )
   {
      this.location = location;
      publisher = new QueuePublisher( "Peer" );
      peerList = new RemotePeerList( this );
      agentList = new PeerAgentList();
      locator = new PeerLocator( this, 10000L );
      connector = new PeerConnector( this, PeerFactory.getInstance().getMessageProvider() );
      reflector = new Reflector( "Peer-Reflector" );

      // The three agents are fresh, separate instances, so AgentExistsException is not expected
      // here; it is caught and logged so that construction still completes.
      try
      {
         addAgent( new IdentifierAgent( this ) );
         addAgent( new LocatorAgent( this ) );
         addAgent( new NATAgent( this ) );
      }
      catch ( AgentExistsException e )
      {
         log.warning( "Duplicate agent found in Peer constructor - impossible!" );
      }
   }

   PeerLocator getPeerLocator() 
   {
      return locator;
   }
   
   void tearDownAgents( Session session ) 
   {
      agentList.tearDownAgents( session );
   }
   
   void startUpAgents( Session session ) 
   {
      agentList.startUpAgents( session );
   }
   
   /*
    * Closes the peer: stops the publisher, reflector and connector, stops the remote peer list.
    */
   public void close()
   {
      // Events stop first, then the reflector; the listen on the own location is cancelled before
      // the connector closes, and finally the remote peer list stops and the factory is told that
      // the peer is closed.
      publisher.close();
      reflector.stop();
      connector.cancelListen( getLocation() );
      connector.close();
      
      getPeerList().stop();  
      PeerFactory.getInstance().closePeer(this);
   }

   /**
    * @return The PeerConnector.
    */
   public PeerConnector getPeerConnector()
   {
      return connector;
   }

   /**
    * @return Returns the id.
    */
   public long getGuid()
   {
      // The guid is read from the current location, so setLocation, or a listen overload given
      // another location, changes the guid unless the new location carries the same id.
      return location.getPeerId();
   }

   public boolean isHost()
   {
      return location.isHost();
   }

   public void setGuid( long guid ) {
      // Mutates the current location object in place rather than replacing it.
      location.setPeerId( guid );
   }

   public PeerLocation find( long uid ) throws PeerException {
      return locator.find( uid );
   }
   
   /*
    * Adds an agent; an agent already registered is rejected.
    */
   public void addAgent( IPeerAgent agent ) throws AgentExistsException
   {
      // Duplicate detection is whatever containsAgent decides; a rejected agent leaves the list
      // unchanged.
      if ( agentList.containsAgent( agent ) )
      {
         throw new AgentExistsException( agent.getClass().getName() + " already registered.  Remove before adding again." );
      }
      
      agentList.addAgent( agent );
   }

   /*
    * Removes an agent.
    */
   public void removeAgent( IPeerAgent agent )
   {
      agentList.removeAgent( agent );
   }

   public IPeerAgent[] getAgents() {
      return agentList.getAllAgents();
   }
   
   /**
    * Listens for inbound connections on the bind location.
    */
   public void listen() throws PeerException
   {
      if (log.isLoggable(Level.FINER)) log.finer("Peer: LISTEN on " + location.getFullAddress());
      // Listens on whichever location is current; the overloads below set it first.
      connector.listen( location );
   }

   /**
    * Listens for inbound connections on the bind location.
    */
   public void listen( String address, int port ) throws PeerException
   {
      // Keeps the current guid while replacing the address and port.
      setLocation( new PeerLocation( getGuid(), address, port ) );
      listen();
   }

   /**
    * Listens for inbound connections on the bind location.
    */
   public void listen( PeerLocation location ) throws PeerException
   {
      setLocation( location );
      listen();
   }

   public boolean cancelListen()
   {
      // connector is assigned in the constructor, so only a null location makes this return false
      // without cancelling.
      if ( connector != null && location != null )
      {
         connector.cancelListen( location );
         return true;
      }

      return false;
   }

   /**
    * Starts a reflection service on the provided local address.
    */
   public void startReflector( InetSocketAddress address )
   {
      startReflector( address, null );
   }

   /**
    * Starts a reflection service on the provided local address; sets the external location used for reflection when one
    * is given.
    */
   public void startReflector( InetSocketAddress address, Location externalLocation )
   {
      try
      {
         // An external location, when given, is set before listening starts. A null address skips
         // listening, so passing only an external location just configures the reflector. An
         // IOException from listen is logged and not thrown, so callers cannot tell that the
         // reflector failed.
         if ( externalLocation != null )
         {
            reflector.setExternalLocation( externalLocation );
            log.info(this + " Set reflector externalLocation to " + externalLocation );
         }

         if ( address != null )
         {
            reflector.listen( address );
            log.info(this + " Started reflector services on " + address );
         }
      }
      catch ( IOException e )
      {
         log.warning( "Unable to start reflector service! " + e );
      }
   }

   /*
    * Adds a listener for a particular event type. The listener will be called back on interesting events.
    */
   public IListener addListener(IPeerListener listener, Class<?> eventClassType)
   {
      // The wrapper, not the given listener, is registered, so removeListener must receive this
      // returned object; NATContinuation keeps it for exactly that.
      IListener wrapper = new Listener(listener);
      publisher.addListener(wrapper, eventClassType);
      return wrapper;
   }

   /*
    * Removes a listener.
    */
   public void removeListener(IListener listener)
   {
      publisher.removeListener(listener);
   }

   public void publish(PeerEvent event)
   {
      // Hands the event to the queue publisher for delivery to listeners registered through
      // addListener for its type.
      publisher.send(event);
   }

   public RemotePeerList getPeerList()
   {
      return peerList;
   }
   
   /**
    * @return An array of the rendezvous peers for a given peer.
    */
   public RemotePeer[] findRendezvousPeers( RemotePeer remote )
   {
      return locator.findRendezvousPeers( remote.getGuid() );
   }
   
   /**
    * @return An array of the reflector rendezvous peers for a given peer.
    */
   public RemotePeer[] findReflectorRendezvousPeers( RemotePeer remote )
   {
      // Same lookup as findRendezvousPeers, with the extra flag set to true.
      return locator.findRendezvousPeers( remote.getGuid(), true );
   }
   
   public PeerLocation getLocation()
   {
      return location;
   }

   public void setLocation( PeerLocation location )
   {
      this.location = location;
   }

   /**
    * Returns the peer information as a string.
    */
   public String toString()
   {
      // The format is the short class name, @, the identity hash code, then the location's own
      // text with no separator.
      StringBuffer buffer = new StringBuffer();
      buffer.append( LangUtils.getClassShortName( getClass() ) );
      buffer.append( "@" ).append( hashCode() );
      buffer.append( location );
      return buffer.toString();
   }

   public void log()
   {
      // Written at CONFIG level, so it shows only when that level is enabled.
      log.config( "Peer.location=" + location );
      log.config( "Peer.connector=" + connector );
      peerList.log();
   }
   
   public static void main( String[] args ) 
      throws Exception 
   {
      Format42.start( Level.INFO );
      
      // The properties file defaults to peer.properties in the working directory and can be named
      // by the first argument.
      String filename = "peer.properties";
      if ( args.length > 0 )
      {
         filename = args[0];
      }
      
      Properties p = new Properties();
      
      try
      {
         try ( FileInputStream in = new FileInputStream( filename ) )
         {
            p.load( in );
         }
      }
      catch( IOException e ) 
      {
         System.out.println( "Unable to load properties from " + filename + ", exiting!" );
         System.exit(1);
      }
      
      long id = 0;
      long rId = 0;
      String ipAddress = "localhost";
      String rIpAddress = "localhost";
      int port = 4242;
      int rPort = 4242;

      try
      {
         // peer.id and peer.port must parse; a missing or malformed value makes parsing throw, and
         // the process exits with status 1.
         id = Long.parseLong( p.getProperty( "peer.id" ) );
         ipAddress = p.getProperty( "peer.address" );
         port = Integer.parseInt( p.getProperty( "peer.port" ) );
      }
      catch( Exception e )
      {
         System.out.println( "Unable to read peer properties, exiting!" );
         System.exit(1);
      }
      
      // The factory is started before create, and the listen uses a location built from the same
      // id that was passed to create.
      PeerFactory.getInstance().start();
         
      Peer peer = PeerFactory.getInstance().create( id );
      PeerLocation local = new PeerLocation( id, ipAddress, port );
      System.out.println( "Peer listening @ " + local );

      try 
      {
         peer.listen( local );
      }
      catch( Exception e ) 
      {
         System.out.println( "Unable to start peer @ " + local + ", exiting!" );
         System.exit(1);
      }
      
      // The rendezvous connect is attempted only when all three rendezvous keys exist. Bad values
      // exit, but a failed connect is only reported, and main still finishes normally.
      if ( p.containsKey( "rendezvous.id" ) && p.containsKey( "rendezvous.address" ) && p.containsKey( "rendezvous.port" ) )
      {
         try
         {
            rId = Long.parseLong( p.getProperty( "rendezvous.id" ) );
            rIpAddress = p.getProperty( "rendezvous.address" );
            rPort = Integer.parseInt( p.getProperty( "rendezvous.port" ) );
         }
         catch( Exception e )
         {
            System.out.println( "Unable to read rendezvous peer properties, exiting!" );
            System.exit(1);
         }
         
         PeerLocation rendezvous = new PeerLocation( rId, rIpAddress, rPort );
         System.out.println( "Peer connecting to rendezvous @ " + rendezvous );
         
         try 
         {
            peer.getPeerList().connectPeer( rendezvous );
         }
         catch( Exception e ) 
         {
            System.out.println( "Unable to connect to rendezvous @ " + rendezvous );
         }
      }

      System.out.println( "Peer started " + peer );
   }

   public synchronized Reflector getReflector() {
      return reflector;
   }
   
}
