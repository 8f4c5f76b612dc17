package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.Time;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemotePeer implements MessageConstants
{
	private static final Logger log = Logger.getLogger(RemotePeer.class.getName());
	private static final int DEFAULT_PORT = 4242;
	/**
	 * Indexed by the state constants below; the order must match their values 0 to 3.
	 */
	public static final String[] CONNECT_STATES = new String[] { "DISCONNECTED", "CONNECTED", "CONNECTING", "TRAVERSING" };
	public static final int DISCONNECTED = 0;
	public static final int CONNECTED = 1;
	public static final int CONNECTING = 2;
	public static final int TRAVERSING = 3;
	private static final long MIN_RETRY = 30000L; // 30s.
	private static final long MAX_RETRY = 60000L * 5; // 5 min.
	private static final long RANDOM_MIN_RETRY = 60000L; // 1 min.
	private static final long RANDOM_MAX_RETRY = 60000L * 10; // 10 min.
	private static final long SAFEGUARD_MAX_RETRY = 60000L * 10; // 10 min.
	private static final long CONNECTING_DELAY = 60000L * 5; // 5 min.
	private static final long KEEP_ALIVE_SEND_DELAY = 60000L * 2; // 2 min.
	private static final long MISSED_KEEP_ALIVE_DELAY = 60000L * 10; // 10 min.
	private static final long CONNECT_TIMEOUT = 5000L; // 5s.
	private static final long MAX_CONNECT_TIMEOUT = 30000L; // 30s.
	private static final long STOPPED_CONTINUATIONS_DELAY = 60000L * 3; // 3 minutes
	private static final int MAX_NATS = 2;
	interface ConnectMode
	{
		int HOST = 0; // normal connection
		int PUBLIC = 1; // use public location (in case host location failed)
		int TRAVERSE = 2; // there is no HOST location (or PUBLIC location failed)

		/**
		 * Indexed by the mode values above; the order must match.
		 */
		String[] STRINGS = new String[] { "HOST", "PUBLIC", "TRAVERSE" };
	}
	private int connectMode = ConnectMode.HOST;
	private int connectState = DISCONNECTED;

	private final Peer parent;
	private PeerLocation location;
	private boolean firstConnect = true;
	private Session session;
	private long connectingTime;
	private long connectedTime;
	private int connectAttempts;
	private ILocation reflectorLocation;
	private long retryDelay;
	private final Map<Long, NATContinuation> continuations = new HashMap<Long, NATContinuation>();
	private long connectActivityTime = System.currentTimeMillis(); // Reset when connectState changes.
	private long keepAliveSentTime;

	private ILocation hostLocation;
	private ILocation publicLocation;

	RemotePeer(Peer parent, PeerLocation location)
	{
		this.parent = parent;
		this.location = location;
	}

	/**
	 * Get the guid of this peer.
	 */
	public long getGuid()
	{
		return location.getPeerId();
	}

	/**
	 * Is this the home peer?
	 */
	public boolean isHost()
	{
		return location.isHost();
	}

	public PeerLocation getLocation()
	{
		return location;
	}

	public void setLocation(PeerLocation location)
	{
		this.location = location;
	}

	long getLastActivityTime()
	{
		// Whichever is later: the last state change or the last session activity.
		return Math.max(connectActivityTime, session != null ? session.getLastActivityTime(): 0L);
	}

	public void setKeepAliveSentTime()
	{
		keepAliveSentTime = System.currentTimeMillis();
	}

	/**
	 * Queue the connection attempt as the next attempt.
	 */
	public synchronized void connectAsap()
	{
		stopAllContinuations();
		if (connectMode == ConnectMode.TRAVERSE)
			setConnectMode(ConnectMode.HOST);
		connectAttempts = 0;
		firstConnect = true;
	}

	/**
	 * Disconnect the peer. If the session is open it is closed, otherwise the connect state is set to disconnected.
	 */
	public void disconnect()
	{
		// Remove peer from connector.
		parent.getPeerConnector().cancelConnect(this);
		
		synchronized (this)
		{
			// With an open session this call only closes it and leaves connectState unchanged.
			// DISCONNECTED is set directly only when there is no open session.
			if (session != null && !session.isClosed())
				session.close();
			else
			{
				try
				{
					setConnectState(DISCONNECTED);
				}
				catch (InvalidConnectStateException e)
				{
					log.warning("RP:: disconnect()- Invalid connect state " + e);
				}
			}
		}
	}

	/**
	 * Set the session for this peer.
	 */
	void setSession(Session session)
	{
		this.session = session;
		// The session keeps a back reference under "REMOTE_PEER".
		if (session != null)
			session.put("REMOTE_PEER", this);
	}

	/**
	 * Is this peer connectable (ie. does it have a host location)
	 */
	boolean isConnectable()
	{
		return hostLocation != null;
	}

	/**
	 * Get the session for this peer or null if not connected.
	 */
	public Session getSession()
	{
		return session;
	}

	public Peer getParent()
	{
		return parent;
	}

	/**
	 * Get the next retry time.
	 */
	public synchronized long getNextRetryTime()
	{
		return getLastActivityTime() + getDelay();
	}

	/**
	 * Send a PeerMessage.
	 */
	public final void sendMessage(IMessage message) throws PeerException
	{
		if (session != null && !session.isClosed())
		{
			try
			{
				session.sendMessage(message);
			}
			catch (MessagingClosed e)
			{
				// Close this remote peer.
				log.fine("RP:: Peer messaging is closed. Closing remote peer. " + this);
				// A closed messaging layer disconnects the peer. Callers then get the same
				// PeerUnavailableException as when there is no session at all.
				disconnect();
				throw new PeerUnavailableException();
			}
			catch (MessageException e)
			{
				throw new PeerException("RP:: MessageException sending message=" + message + ", " + e + " " + this, e);
			}
		}
		else
			throw new PeerUnavailableException();
	}

	public final void sendRequest(IRequestMessage message) throws PeerException
	{
		sendRequest(message, null);
	}

	/**
	 * Send a PeerMessage asynchronously.
	 */
	public final void sendRequest(IRequestMessage message, Object context) throws PeerException
	{
		// A context that is also a receiver target serves as both receiver and context.
		if (context instanceof IMessageReceiverProxyTarget)
			sendRequest(message, (IMessageReceiverProxyTarget) context, context);
		else
			sendRequest(message, null, context);
	}

	public final void sendRequest(IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context) throws PeerException
	{
		if (session != null && !session.isClosed())
		{
			try
			{
				session.sendRequest(message, receiver, context);
			}
			catch (MessagingClosed e)
			{
				// Close this remote peer.
				log.fine("RP:: Peer messaging is closed. Closing remote peer. " + this);
				disconnect();
				throw new PeerUnavailableException();
			}
			catch (MessageException e)
			{
				throw new PeerException("RP:: MessageException sending request=" + message + ", " + e + " " + this, e);
			}
		}
		else
			throw new PeerUnavailableException();
	}

	/**
	 * Get the number of attempts that have been made to contact this remote peer.
	 */
	public final int getConnectAttempts()
	{
		return connectAttempts;
	}

	/**
	 * Get the time the last connect attempt started.
	 */
	public long getConnectingTime()
	{
		return connectingTime;
	}

	/**
	 * Get connectedTime.
	 */
	public long getConnectedTime()
	{
		return connectedTime;
	}

	/**
	 * Set the connect state to connected.
	 */
	public final void setConnectStateConnected() throws InvalidConnectStateException
	{
		setConnectState(CONNECTED);
	}

	/**
	 * Set the connect state to disconnected.
	 */
	public final void setConnectStateDisconnected() throws InvalidConnectStateException
	{
		setConnectState(DISCONNECTED);
	}

	/**
	 * Set the connect state to connecting.
	 */
	public final void setConnectStateConnecting() throws InvalidConnectStateException
	{
		setConnectState(CONNECTING);
	}

	/**
	 * Set the connect state to traversing.
	 */
	public final void setConnectStateTraversing() throws InvalidConnectStateException
	{
		setConnectState(TRAVERSING);
	}

	// Private method that changes state value.  This is the only place
	// that the connectState should be modified to ensure that it is 
	// updated correctly.
	private final synchronized void setConnectState(int connectState) throws InvalidConnectStateException
	{
		assert (connectState != DISCONNECTED) || (connectState != CONNECTED) || (connectState != CONNECTING) || (connectState != TRAVERSING) : "Illegal connect state "
			+ connectState;
		
		int currentState = this.connectState;
		if (connectState != currentState)
		{
			long now = System.currentTimeMillis();
			if (connectState == CONNECTING)
			{
				if (currentState != DISCONNECTED)
					throw new InvalidConnectStateException("RP:: Illegal CONNECTING state attempt " + this);
				connectingTime = now;
			}
			else if (connectState == TRAVERSING)
			{
				if (currentState == CONNECTED)
					throw new InvalidConnectStateException("RP:: Illegal TRAVERSING state attempt, already connected " + this);
				// Set the connect mode to TRAVERSE here just in case we failed to getHostLocation or getPublicLocation. 
				setConnectMode(ConnectMode.TRAVERSE);
			}
			else if (connectState == CONNECTED)
			{
				if (session != null && session.isClosed())
					throw new InvalidConnectStateException("RP:: Illegal CONNECTED state attempt, session is closed " + this);
				connectedTime = now;
				// A successful connect resets all retry bookkeeping, so the next drop starts the
				// retry schedule from scratch in HOST mode.
				connectAttempts = 0;
				setConnectMode(ConnectMode.HOST);
				retryDelay = 0L;
				firstConnect = false;
			}
			else if (connectState == DISCONNECTED)
			{
				if (session != null && !session.isClosed())
					throw new InvalidConnectStateException("RP:: Illegal DISCONNECTED state attempt, session is open " + this);
				session = null; // Remove the session.
			}
			// Every real transition refreshes connectActivityTime, which drives getInactivity(),
			// the retry delay and the stall check.
			connectActivityTime = now;
			this.connectState = connectState;
			if (connectState == CONNECTED || currentState == CONNECTED)
				log.fine("RP:: STATE CHANGE " + this);
			else
				log.finer("RP:: STATE CHANGE " + this);
		}
		else
			log.finer("RP:: Connect state already set - connectState=" + connectState + ", " + this);
	}

	public final synchronized boolean isTraversing()
	{
		return connectState == TRAVERSING;
	}

	/**
	 * Is this peer connecting?
	 */
	public final synchronized boolean isConnecting()
	{
		return connectState == CONNECTING;
	}

	/**
	 * Is this peer connected?
	 */
	public final synchronized boolean isConnected()
	{
		return connectState == CONNECTED;
	}

	/**
	 * Is this peer disconnected?
	 */
	public final synchronized boolean isDisconnected()
	{
		return connectState == DISCONNECTED;
	}

	public final String getStateAsString()
	{
		return CONNECT_STATES[connectState];
	}

	public synchronized NATContinuation getContinuation(long natId)
	{
		return continuations.get(natId);
	}
	
	public synchronized NATContinuation startActiveContinuation(RemotePeer rendezvous) throws InvalidConnectStateException
	{
		long natId = NATContinuation.generateNatId();
		return startContinuation(natId, (byte) 0, rendezvous); // active role
	}

	public synchronized NATContinuation startPassiveContinuation(long natId, RemotePeer rendezvous) throws InvalidConnectStateException
	{
		return startContinuation(natId, (byte) 1, rendezvous); // passive role
	}

	private synchronized NATContinuation startContinuation(long natId, byte role, RemotePeer rendezvous) throws InvalidConnectStateException
	{
		// A pending connect attempt is cancelled before switching to TRAVERSING.
		if (isConnecting())
		{
			log.fine("RP: NAT: startContinuation() Cancel connecting. - " + this);
			disconnect();
		}

		// Throws if already CONNECTED, before any continuation is created. If the add below is
		// refused, the state stays TRAVERSING and null is returned.
		setConnectStateTraversing();
		NATContinuation c = new NATContinuation(natId, parent, this, role);
		c.setRendezvousPeer(rendezvous);
		if (addContinuation(c))
		{
			log.fine("RP: NAT: Starting NATContinuation " + c + ", " + this);
			c.start();
			return c;
		}
		else
			log.warning("RP: NAT: Failed to start NATContinuation " + c + ", " + this);
		return null;
	}

	private boolean addContinuation(NATContinuation nat)
	{
		// Make sure no other nat continuation with same Id
		if (!continuations.containsKey(nat.getNatId()))
		{
			// Count running continuations with the same guid and role; skip the add if there are too many
			int existingNatCount = 0;
			for (NATContinuation existingNat : continuations.values())
			{
				if (!existingNat.isStopped() && existingNat.getRemotePeerGuid()==nat.getRemotePeerGuid() && existingNat.getOriginalRole()==nat.getOriginalRole())
					existingNatCount++;
			}

			if (existingNatCount < MAX_NATS)
			{
				// Store for later reference
				continuations.put(nat.getNatId(), nat);
				return true;
			}
			else
			{
				log.warning("RP:: TOO MANY Running Continuations w/ same guid/role already exists! Skipping add for nat=" + nat + ", existingNatCount=" + existingNatCount + ", continutations=" + continuations);
			}
		}
		else
			log.warning("RP:: Continuation already exists! nat=" + nat);
		return false;
	}

	public synchronized void finishContinuation(long natId)
	{
		// The RemotePeer is not necessarily connected so we check here.
		NATContinuation c = continuations.get(natId);
		// An unknown natId is ignored.
		if (c != null)
		{
			if (!this.isConnected())
			{
				// The NAT traversal did not connect. If no other continuations are active,
				// mark the peer connected when the session is still open, otherwise disconnected.
				if (!haveActiveContinuations())
				{
					Session s = getSession();
					if (s != null && !s.isClosed())
					{
						try
						{
							log.info(c+ "RP:: TRAVERSAL; Not connected but session is open; CONNECTED " + this);
							setConnectStateConnected();
						}
						catch (InvalidConnectStateException e)
						{
							String msg = c + "Invalid connect state while marking NAT as CONNECTED! " + e;
							log.log(Level.WARNING, msg, new DebugException(msg, e));
						}
					}
					else
					{
						try
						{
							log.warning(c + "RP:: TRAVERSAL FAILURE for " + this);
							setConnectStateDisconnected();
						}
						catch (InvalidConnectStateException e)
						{
							String msg = c + "RP:: Invalid connect state while marking failed NAT as disconnected! " + e;
							log.log(Level.WARNING, msg, new DebugException(msg, e));
						}
						// Must follow the DISCONNECTED transition, because connectionFailed() does
						// nothing unless the peer is disconnected. From TRAVERSE mode it moves
						// back to HOST and counts one more attempt.
						connectionFailed();
						// Without a host location, fall back to the peer's address on the default port.
						if (getHostLocation() == null)
						{
							// Without a host location the peer is not connectable. This falls back
							// to the peer's address on port 4242 so shouldConnect() can pick it up
							// again.
							setHostLocation(new Location(this.getLocation().getAddress(), DEFAULT_PORT));
							log.info(c + "RP:: Adding HOST LOCATION for " + this);
						}
					}
				}
				else
				{
					// Other continuations are still in progress. Continue without disconnecting.
					log.info(c + "RP:: NAT failed but there are other active continuations...skipping disconnect for " + this);
				}
			}
			else
			{
				// We set the remote state to connected already - just log out here.
				log.fine(c + "RP:: TRAVERSAL SUCCESS for " + this);
			}
		}
	}

	/** Return true if we have any active continuations.  **/
	private synchronized boolean haveActiveContinuations()
	{
		for (NATContinuation nat : continuations.values())
		{
			if (!nat.isStopped())
				return true;
		}
		return false;
	}

	synchronized void clearStoppedContinuations()
	{
		if (!continuations.isEmpty())
		{
			long now = System.currentTimeMillis();
			Iterator<NATContinuation> iterator = continuations.values().iterator();
			while (iterator.hasNext())
			{
				NATContinuation nat = iterator.next();
				// Stopped continuations are kept for 3 minutes, so late callbacks can still find
				// them by natId.
				if (nat.isStopped() && (now - nat.getStopTime() >= STOPPED_CONTINUATIONS_DELAY))
				{
					log.fine(nat + "RP:: Removing old stopped continuation for " + this);
					// Removal goes through the iterator to avoid a ConcurrentModificationException
					// on the map.
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Stop all continuations.
	 */
	synchronized void stopAllContinuations()
	{
		if (!continuations.isEmpty()) // Don't bother if none.
		{
			for (NATContinuation nat : continuations.values())
				if (!nat.isStopped())
					nat.setState((byte) 1); // Will be removed from cache later.
			// Wait for continuations to end.
			try
			{
				wait(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public ILocation getHostLocation()
	{
		return hostLocation;
	}

	public void setHostLocation(ILocation hostLocation)
	{
		this.hostLocation = hostLocation;
	}

	public ILocation getPublicLocation()
	{
		return publicLocation;
	}

	public void setPublicLocation(ILocation publicLocation)
	{
		this.publicLocation = publicLocation;
	}

	public synchronized ILocation getReflectorLocation()
	{
		return reflectorLocation;
	}

	public synchronized void setReflectorLocation(ILocation reflectorLocation)
	{
		this.reflectorLocation = reflectorLocation;
	}

	int getConnectMode()
	{
		return connectMode;
	}

	synchronized void setConnectMode(int connectMode)
	{
		assert connectMode != ConnectMode.HOST || connectMode != ConnectMode.PUBLIC || connectMode != ConnectMode.TRAVERSE : "Illegal connect mode " + connectMode;
		this.connectMode = connectMode;
	}

	/**
	 * Advances the fallback order HOST, then PUBLIC, then TRAVERSE, then back to HOST. It only
	 * acts when the peer is disconnected. connectAttempts is bumped only when the cycle returns to
	 * HOST, so getDelay and getConnectTimeout grow once per full cycle, not per mode.
	 */
	public synchronized void connectionFailed()
	{
		if (isDisconnected())
		{
			boolean wakeupRemotePeerList = false;
			switch (getConnectMode())
			{
				case ConnectMode.HOST:
					// Check for a public connection
					ILocation lHostLocation = getHostLocation();
					ILocation pubLoc = getPublicLocation();
					// PUBLIC is tried only when its address differs, ignoring case, from the host
					// address. With no host location, any public location counts as different.
					if (pubLoc != null && !pubLoc.getFullAddress().equalsIgnoreCase(lHostLocation != null ? lHostLocation.getFullAddress() : null))
					{
						// PUBLIC connect mode
						log.finer("RP:: connectionFailed()HOST: setting to PUBLIC - " + this);
						setConnectMode(ConnectMode.PUBLIC);
					}
					else
					{
						// No PUBLIC location
						if (!isHost())
						{
							// TRAVERSE
							log.finer("RP:: connectionFailed()HOST: setting to TRAVERSE - " + this);
							setConnectMode(ConnectMode.TRAVERSE);
						}
						// Otherwise, for the HOSTED peer keep trying to host connect
						else
						{
							log.finer("RP:: connectionFailed()HOST: keep as HOST connect mode - " + this);
							connectAttempts++;
							
						}
					}
					wakeupRemotePeerList = true;
					break;

				case ConnectMode.PUBLIC:
					if (!isHost())
					{
						// It looks like the PUBLIC location failed (or we received no host connection info). Try TRAVERSE.
						log.finer("RP:: connectionFailed()PUBLIC: setting to TRAVERSE - " + this);
						setConnectMode(ConnectMode.TRAVERSE);
						wakeupRemotePeerList = true;
					}
					else
					{
						// reset back to host connect mode, we'll continue to try hosts forever
						log.finer("RP:: connectionFailed()PUBLIC: 'hosted' peer, go back to HOST connect mode - " + this);
						setConnectMode(ConnectMode.HOST);
						connectAttempts++;
					}
					break;

				case ConnectMode.TRAVERSE:
					log.finer("RP:: connectionFailed()TRAVERSE: setting to HOST - " + this);
					setConnectMode(ConnectMode.HOST);
					connectAttempts++;
					break;
			}

			// Wakeup remote peer list to reconnect
			if (wakeupRemotePeerList)
				parent.getPeerList().wakeup();
		}
		else
			log.finer("RP:: connectionFailed(): RemotePeer is not disconnected or we haven't tried connect mode! " + this);
	}

	public synchronized long getInactivity()
	{
		return System.currentTimeMillis() - getLastActivityTime();
	}

	public synchronized boolean isReceivingMessage()
	{
		Session s = getSession();
		return s != null ? s.isReceivingMessage() : false;
	}

	public synchronized long getReadInactivity()
	{
		Session s = getSession();
		return System.currentTimeMillis() - (s != null ? s.getLastReadTime() : 0L);
	}

	public synchronized long getWriteInactivity()
	{
		Session s = getSession();
		return System.currentTimeMillis() - (s != null ? s.getLastWriteTime() : 0L);
	}

	public synchronized long getLastConnectingDuration()
	{
		return System.currentTimeMillis() - getConnectingTime();
	}

	public synchronized long getLastConnectedDuration()
	{
		return System.currentTimeMillis() - getConnectedTime();
	}

	/**
	 * Returns next timeout for a connection attempt.
	 */
	synchronized long getConnectTimeout()
	{
		long timeout;
		// The home peer, once it has connected, always gets the full 30s. Others get 5s * (1 +
		// attempts), capped at 30s: 0 attempts give 5s, 2 give 15s, 5 or more give 30s.
		if (isHost() && !firstConnect)
			timeout = MAX_CONNECT_TIMEOUT;
		else
			timeout = Math.min(CONNECT_TIMEOUT * (1 + getConnectAttempts()), MAX_CONNECT_TIMEOUT);

		return timeout;
	}

	synchronized boolean shouldSendKeepAlive()
	{
		// If connected and haven't sent KeepAlive for some time then send KeepAlive.
		if (isConnected())
		{
			// keepAliveSentTime starts at 0, so the first check after connecting is always true.
			long duration = System.currentTimeMillis() - keepAliveSentTime;
			if (duration > KEEP_ALIVE_SEND_DELAY)
				return true;
		}
		return false;
	}

	synchronized boolean shouldDisconnectSilent()
	{
		// If peer is connected long enough and hasn't received activity from it for a while, then close the connection.
		long missedKeepAliveDelay = MISSED_KEEP_ALIVE_DELAY;
		if (isConnected())
		{
			// If we're connect and we haven't heard anything from it in a long time then disconnect
			if (getConnectedTime() > 0 && getLastConnectedDuration() > missedKeepAliveDelay)
			{
				boolean inactive = getReadInactivity() > missedKeepAliveDelay;
				if (inactive)
				{
					boolean receiving = isReceivingMessage();
					if (!receiving)
						return true;
				}
			}
		}
		return false;
	}

	synchronized boolean shouldDisconnectStalled()
	{
		// We've been connecting too long..
		return (isConnecting() || isTraversing()) && getInactivity() > CONNECTING_DELAY;
	}

	synchronized boolean shouldConnect()
	{
		if (isDisconnected() && isConnectable())
		{
			assert getHostLocation() != null : "RemotePeer must have a host location to connect " + this;
			if (connectMode == ConnectMode.PUBLIC)
			{
				log.finer("RP:: RemotePeer is set to connect via PUBLIC. " + this);
				return true;
			}
			else if (connectMode == ConnectMode.TRAVERSE)
			{
				log.finer("RP:: RemotePeer is set to connect via TRAVERSE. " + this);
				return true;
			}
			else
			{
				// Calculate the delay since the last connection attempt.
				long inactivity = getInactivity();
				long delay = getDelay();
				// PUBLIC and TRAVERSE modes retry immediately. Only HOST mode waits for the delay.
				if (delay > -1L && inactivity > delay)
				{
					log.finer("RP:: RemotePeer delay reached so trying now. " + this);
					return true;
				}
				else if (inactivity > SAFEGUARD_MAX_RETRY || getLastConnectingDuration() > SAFEGUARD_MAX_RETRY)
				{

					log.fine("RP:: RemotePeer connect has not been attempted for the maximum retry delay so try now. "
							+ this);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Retry delay measured from the last activity. Before the first successful connect it is
	 * min(30s * attempts, 5 min): 0 attempts gives 0, 3 give 90s, 10 or more give 5 min. A
	 * previously connected non-home peer gets min(30s * (attempts + 1), 5 min), so never less than
	 * 30s. The home peer uses a random delay instead.
	 */
	private final long getDelay()
	{
		long delay = -1L;
		int attempts = getConnectAttempts();
		if (firstConnect)
		{
			// Never been connected, we probably know nothing about this peer.
			delay = Math.min(MIN_RETRY * attempts, MAX_RETRY);
			if (log.isLoggable(Level.FINEST))
				log.finest("RP:: RemotePeer has never been connected. delay=" + delay + ", " + this);
		}
		else if (isHost())
		{
				// The random delay is drawn once and kept in retryDelay until a CONNECTED
				// transition resets it to 0, so every retry after a drop waits the same amount.
				if (retryDelay < RANDOM_MIN_RETRY)
					retryDelay = generateRandomDelay();

				delay = Math.min(retryDelay, SAFEGUARD_MAX_RETRY);
	
				if (log.isLoggable(Level.FINEST))
					log.finest("RP:: RemotePeer(HOSTED) was previously connected. " + "delay=" + delay + ", " + this);
		}
		else
		{
			delay = Math.min(MIN_RETRY * (attempts + 1), MAX_RETRY);
			if (log.isLoggable(Level.FINEST))
				log.finest("RP:: RemotePeer was previously connected. delay=" + delay + ", " + this);
		}
		return delay;
	}

	/**
	 * Return random delay between RANDOM_MIN_RETRY and RANDOM_MAX_RETRY.
	 */
	private static long generateRandomDelay()
	{
		Random random = new Random();
		// nextInt(540000) yields 0..539999, so the result lies in [60000, 599999] ms, i.e. 1 to
		// just under 10 minutes.
		int randomDelay = random.nextInt((int) (RANDOM_MAX_RETRY - RANDOM_MIN_RETRY));
		return RANDOM_MIN_RETRY + randomDelay;
	}

	private String getConnectModeString()
	{
		return ConnectMode.STRINGS[connectMode];
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("RemotePeer[");
		sb.append(getGuid());
		sb.append(", state=").append(getStateAsString());
		sb.append(", mode=").append(getConnectModeString());
		sb.append(", host=").append(fullAddress(hostLocation));
		sb.append(", public=").append(fullAddress(publicLocation));
		sb.append(", connecting=").append(Time.getTimeString(connectingTime));
		sb.append(", connected=").append(Time.getTimeString(connectedTime));
		sb.append(", attempts=").append(connectAttempts);
		sb.append(", connectActivity=").append(Time.getTimeString(connectActivityTime));
		sb.append(", keepAliveSent=").append(Time.getTimeString(keepAliveSentTime));
		sb.append(", retryDelay=").append(retryDelay);
		sb.append(", reflector=").append(fullAddress(reflectorLocation));
		sb.append(", #nat=").append(continuations.size());
		// At FINER the full session is printed; otherwise only its id and timestamps, with -1 as
		// the id when there is no session.
		if (log.isLoggable(Level.FINER))
		{
			// If log level is FINER, use the session's own toString().
			sb.append(", session=").append(session);
		}
		else
		{
			// For all other cases use a more condensed summary.
			Session s = session;
			sb.append(", sessionId=").append(s != null ? s.getSessionId() : -1L);
			if (s != null)
			{
				sb.append(", session.lastActivityTime=").append(Time.getTimeString(s.getLastActivityTime()));
				sb.append(", session.lastReadTime=").append(Time.getTimeString(s.getLastReadTime()));
				sb.append(", session.lastWriteTime=").append(Time.getTimeString(s.getLastWriteTime()));
			}
		}

		sb.append("]");
		return sb.toString();
	}

	private static String fullAddress(ILocation l)
	{

		return l != null ? l.getFullAddress() : "na";

	}

	/**
	 * Thrown as a result of an invalid connect state. Occurs when setConnectState() called to illegally attempt to
	 * change the connect state.
	 */
	public static class InvalidConnectStateException extends Exception
	{
		private static final long serialVersionUID = 6653844007368168533L;

		public InvalidConnectStateException(String message)
		{
			super(message);
		}
	}

}
