package com.renrilin.peer;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.message.IIdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.IdentifierResponseMessage;
import com.renrilin.peer.message.IdentifierResponseMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the agent who is responsible allowing to peers who establish sessions to know each other's identities. This is
 * required since in overlay networks the address of a peer is no longer representative of it's identity.
 * <p>
 * There is one and only one of these agents running for a given {@link Peer} instance.</p>
 */
public final class IdentifierAgent implements IPeerAgent, MessageConstants {


	/**
	 * Logger for IdentifierAgent.
	 */
	private static final Logger log = Logger.getLogger(IdentifierAgent.class.getName());

	/**
	 * Message to this agent proxy.
	 */
	private final MessageReceiverProxy proxy = new MessageReceiverProxy();

	/**
	 * The peer that owns this agent.
	 */
	private final Peer owner;

	/**
	 * The public constructor for this agent.
	 */
	public IdentifierAgent(final Peer owner) {
		this.owner = owner;
		proxy.setTarget(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startUp(final Session session) throws AgentStartUpException {
		try {
			session.setMessageReceiver(proxy, IIdentifierMessage.class);
		}
		catch (Throwable e) {
			throw new AgentStartUpException("IdentifierAgent unable receive Peer messages!", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void tearDown(final Session session) {
		// nothing to tear down
	}

	/**
	 * Receive identifier messages and send the response to the originator if one is provided.
	 */
	public void receiveMessage(final IdentifierMessage2 message) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("IdentifierAgent: received " + message);
		}
		final Session session = message.getSession();
		final PeerLocation location = message.getLocation();
		final Location reflectorAddress = message.getReflectorAddress();
		final PeerLocation targetLocation = message.getTargetLocation();
		IdentifierResponseMessage2 response = identify(session, location, reflectorAddress, targetLocation);
		if (response != null) {
			try {
				session.sendMessage(response);
			}
			catch (MessagingClosed e) {
				log.warning("IdentifierAgent: MessagingClosed while sending IdentifierResponseMessage to " + location);
			}
			catch (Exception e) {
				log.log(Level.WARNING, "IdentifierAgent: unable to send IdentifierResponseMessage to " + location, e);
			}
		}
	}

	/**
	 * Receive identifier messages and send the response to the originator if one is provided.
	 */
	@Deprecated
	public void receiveMessage(final IdentifierMessage message) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("IdentifierAgent: received " + message);
		}
		final Session session = message.getSession();
		PeerLocationM12 locationM12 = message.getLocation();
		LocationM12 reflectorAddressM12 = message.getReflectorAddress();
		PeerLocationM12 targetLocationM12 = message.getTargetLocation();
		PeerLocation location = null;
		Location reflectorAddress = null;
		PeerLocation targetLocation = null;
		if (locationM12 != null) {
			location = new PeerLocation(locationM12.getPeerId(), locationM12);
		}
		if (reflectorAddressM12 != null) {
			reflectorAddress = new Location(reflectorAddressM12);
		}
		if (targetLocationM12 != null) {
			targetLocation = new PeerLocation(targetLocationM12.getPeerId(), targetLocationM12);
		}

		IdentifierResponseMessage2 response = identify(session, location, reflectorAddress, targetLocation);
		if (response != null) {
			PeerLocation owner = response.getLocation();
			locationM12 = new PeerLocationM12(owner.getPeerId(), owner);
			reflectorAddress = response.getReflectorAddress();
			reflectorAddressM12 = reflectorAddress != null ? new LocationM12(reflectorAddress) : null;
			IdentifierResponseMessage responseM12 = new IdentifierResponseMessage(locationM12, reflectorAddressM12);
			responseM12.setDuplicate(response.isDuplicate());
			try {
				session.sendMessage(responseM12);
			}
			catch (MessagingClosed e) {
				log.warning("IdentifierAgent: MessagingClosed while sending IdentifierResponseM12Message to " + location);
			}
			catch (Exception e) {
				log.log(Level.WARNING, "IdentifierAgent: unable to send IdentifierResponseM12Message to " + location, e);
			}
		}
	}

	/**
	 * Initializes peer (like updating the peer session and adding the peer to the list).
	 */
	public IdentifierResponseMessage2 identify(Session session, PeerLocation location,
			Location reflectorAddress, PeerLocation targetLocation) {

		// if for whatever reason the location is null, close the session and return
		if (location == null) {
			log.warning("IdentifierAgent: NULL location, closing session - location=" + location + ", session=" + session
					+ ", reflectorAddress=" + reflectorAddress + ", targetLocation=" + targetLocation);
			session.close();
			return null;
		}

		final long peerId = location.getPeerId();

		//
		// Sanity check target location vs ours
		//

		// Fail first no connection allowed to ourself
		if (peerId == owner.getGuid()) {
			log.info("IdentifierAgent: Cannot connect to ourself, closing session - remote location=" + location + ", session=" + session);
			session.close();
			return null;
		}

		// determine what to do if the target is not the current peer
		if (targetLocation != null && owner.getGuid() != targetLocation.getPeerId()) {
			// check should we throw away the session based on a system property
			// if we don't throw it away we mark the session as anonymous
			final boolean verifyPeerId = SystemProperties.getOptionalBoolean("c42.peer.clientMustKnowOurPeerId", true);
			if (verifyPeerId) {
				log.info("IdentifierAgent: We are NOT THE INTENDED TARGET, closing session - remote location=" + location + ", targetLocation=" + targetLocation
						+ ", session=" + session);
				session.close();
				return null;
			}
			else {
				// add node to the session object that can be accessed anywhere from the session object
				// THIS IS ANNONYMOUS (unattached) NODE!
				session.put("ANONYMOUS_PEER", Boolean.TRUE.toString());
			}
		}

		Location reflectorLocation = null;
		if (owner.getReflector() != null) {
			reflectorLocation = owner.getReflector().getExternalLocation();
		}
		final IdentifierResponseMessage2 response = new IdentifierResponseMessage2(owner.getLocation(), reflectorLocation);
		RemotePeer existingPeer = owner.getPeerList().getPeer(peerId);
		if (existingPeer != null) {
			Session existingPeerSession = existingPeer.getSession();
			if (existingPeerSession != null) {
				if (existingPeer.isConnecting() && owner.getGuid() < existingPeer.getGuid()) {
					// mark as duplicate session
					log.info("IdentifierAgent: CONNECTING existingPeer found, marking session as duplicate. existingPeer=" + existingPeer
							+ ", existingPeerSession=" + existingPeerSession + ", session=" + session);
					response.setDuplicate(true); // mark the response
				}
				else if (existingPeer.isConnected() && existingPeerSession.getSessionId() != session.getSessionId()) {
					// established (previous on this channel, this peer gets replaced below)
					log.info("IdentifierAgent: previously established session, clear from peer and close. existingPeer=" + existingPeer
							+ ", existingPeerSession=" + existingPeerSession + ", session=" + session);
					existingPeer.setSession(null); // clear from peer before closing
					existingPeerSession.close();
				}
			}
		}
		if (!response.isDuplicate()) { // if not marked as duplicate, add it
			initRemotePeer(location, reflectorAddress, session);
		}
		return response;
	}

	/**
	 * Receives the IdentifierResponseMessage and sets the connected state to true on the joining events when performing
	 * a connect.
	 */
	public void receiveMessage(final IdentifierResponseMessage2 message) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("IdentifierAgent: received " + message);
		}
		final RemotePeer remote = message.getRemotePeer();
		final Session session = message.getSession();
		if (message.isDuplicate()) {
			log.warning("IdentifierAgent: response, message says is duplicate, closing " + remote + ", session=" + session);
			session.close();
			return;
		}
		remote.setReflectorLocation(message.getReflectorAddress());
		connected(remote);
	}

	/**
	 * Add or get existing peer by location, attach location, session and reflector location and finally mark it
	 * connected and dispatch a JoinEvent with the remote peer.
	 * <p>
	 * <b>This method is not thread safe and should only be used if one knows what they are doing!</b>
	 */
	private void initRemotePeer(PeerLocation location, Location reflectorAddress, Session session) {
		final RemotePeer remote = owner.getPeerList().addPeer(location);
		remote.setLocation(location);
		remote.setSession(session);
		remote.setReflectorLocation(reflectorAddress);
		connected(remote);
	}

	/**
	 * Helper to invoke setConnect state etc.
	 * <p>
	 * <b>Is NOT thread safe and should only be used if one knows what they are doing.</b>
	 */
	private void connected(final RemotePeer remote) {
		try {
			remote.setConnectStateConnected();
			owner.getPeerConnector().removePending(remote);
			log.info("IdentifierAgent: JOINED to " + remote + ", session=" + remote.getSession());
			owner.publish(new JoinEvent(owner, remote));
		}
		catch (RemotePeer.InvalidConnectStateException e) {
			log.warning("IdentifierAgent:  connected()- Invalid connect state, skipping connect " + e);
		}
	}

}
