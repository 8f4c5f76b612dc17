package com.renrilin.peer;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.ILocatorMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerNotFoundMessage;

import java.util.logging.Logger;

/**
 * This is the agent who is responsible allowing to peers who establish sessions to know each other's locations. This is
 * required since in overlay networks the address of a peer is no longer representative of it's identity.
 * <p>
 * There is one and only one of these agents running for a given {@link Peer} instance.</p>
 */
public final class LocatorAgent implements IPeerAgent {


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
	public LocatorAgent(final Peer owner) {
		this.owner = owner;
		proxy.setTarget(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startUp(final Session session) throws AgentStartUpException {
		try {
			session.setMessageReceiver(proxy, ILocatorMessage.class);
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
	 * Handles and sends back a message back.
	 */
	public void receiveMessage(final FindPeerMessage message) {
		final long peerId = message.getPeerId();
		RemotePeer p = owner.getPeerList().getPeer(peerId);
		IMessage resultMessage = new PeerNotFoundMessage(peerId);
		if (p != null && p.isConnected()) {
			resultMessage = new PeerFoundMessage(p.getLocation());
		}
		try {
			message.getSession().sendMessage(resultMessage);
		}
		catch (MessageException e) {
			log.warning("Unable to send back message " + resultMessage);
		}
	}

	public void receiveMessage(final PeerFoundMessage message) {
		PeerLocator locator = owner.getPeerLocator();
		if (locator != null) {
			locator.update(message);
		}
	}

	public void receiveMessage(final PeerNotFoundMessage message) {
		PeerLocator locator = owner.getPeerLocator();
		if (locator != null) {
			locator.update(message);
		}
	}
}
