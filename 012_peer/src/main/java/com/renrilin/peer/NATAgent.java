/*
 * Handles the three NAT traversal messages (invite, callback and swap) that arrive on a session
 * once startUp has registered the proxy for NATMessage. Each handler first compares the message's
 * target peer id with the owner's guid. A message for another peer is relayed unchanged if the
 * owner's peer list knows that peer, and is otherwise dropped with a log line. A message for this
 * peer changes the role and state bytes of the NATContinuation that the matching RemotePeer keeps
 * under the message's natId. Only an invite can start a new passive continuation; callback and
 * swap act only on one already present.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.NATCallbackMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATMessage;
import com.renrilin.peer.message.NATSwapMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the agent who is responsible for handling simultaneous connects for nodes.
 * <p>
 * There is only one {@link NATAgent} for an implementing Peer.
 * </p>
 */
public final class NATAgent implements IPeerAgent {


	/**
	 * The logger for NATAgent.
	 */
	private static final Logger log = Logger.getLogger(NATAgent.class.getName());

	/**
	 * Message to this agent proxy.
	 */
	private final MessageReceiverProxy proxy = new MessageReceiverProxy();

	/**
	 * The node that owns this agent.
	 */
	private final Peer owner;

	/**
	 * The public constructor for this agent.
	 */
	public NATAgent(final Peer owner) {
		this.owner = owner;
		// Points the proxy at this agent; startUp registers that same proxy with a session.
		proxy.setTarget(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startUp(final Session session) throws AgentStartUpException {
		try {
			// Any Throwable from registration, not only checked exceptions, is wrapped in
			// AgentStartUpException, so the caller sees one failure type.
			session.setMessageReceiver(proxy, NATMessage.class);
		}
		catch (Throwable e) {
			throw new AgentStartUpException("NATAgent unable receive Peer messages!", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void tearDown(final Session session) {
		// nothing to tear down
	}

	/**
	 * Receive an invite message for an Peer to start listening for.
	 */
	public void receiveMessage(final NATInviteMessage message) {
		final long targetId = message.getTargetPeerId();
		if (targetId != owner.getGuid()) {
			if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-INVITE: Relaying from " + message.getRemoteGuid() + " to " + targetId);
			}
			RemotePeer target = owner.getPeerList().getPeer(targetId);
			if (target != null) {
				try {
					// Relay failures are not retried: an unavailable peer is logged at FINER only,
					// any other PeerException at WARNING, and the invite is dropped.
					target.sendMessage(message);
				}
				catch (PeerUnavailableException e) {
					if (log.isLoggable(Level.FINER)) {
						log.finer("NATAgent-INVITE: Peer unavailable for relay - " + target);
					}
				}
				catch (PeerException e) {
					log.log(Level.WARNING, "NATAgent-INVITE: Unhandled Exception", e);
				}
			}
			else if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-INVITE: Peer not found for relay - targetId=" + targetId);
			}
		}
		else {
			final long natId = message.getNatId();
			final PeerLocation publicLocation = message.getPublicLocation();
			if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-INVITE: Received [" + natId + "] from " + publicLocation + ", " + message);
			}
			// Unlike the swap handler, this takes the remote from addPeer with the sender's public
			// location rather than from getPeer.
			RemotePeer remote = owner.getPeerList().addPeer(publicLocation);
			if (!remote.isConnected()) {
				// check if connection attempt already started
				NATContinuation c = remote.getContinuation(natId);
				// With no continuation under this natId, a passive one is started; a null return
				// is only logged as already running.
				if (c == null) {
					try {
						// Not already started, start passive NAT traversal
						c = remote.startPassiveContinuation(natId, message.getRemotePeer());
						if (c == null) {
							log.warning("NATAgent-INVITE: FAILED TO START PASSIVE NAT! Already running for remote=" + remote);
						}
					}
					catch (RemotePeer.InvalidConnectStateException e) {
						// Concurrency issue, check to see if the effect is benign
						if (remote.isConnected()) {
							// The connect state changed concurrently; a peer that is connected by
							// now makes the clash harmless, so it is logged only at FINE.
							log.fine("NATAgent-INVITE: Invalid connect state...already connected, skipping passive NAT for remote=" + remote);
						}
						else {
							// Otherwise the warning carries a DebugException built around the
							// original exception, so both stack traces are logged.
							final String msg = "NATAgent-INVITE: Invalid connect state, skipping traversal start " + e;
							log.log(Level.WARNING, msg, new DebugException(msg, e));
						}
					}
				}
				else if (c.isStopped()) {
					// A stopped continuation is left as it is and the invite is ignored.
					log.info("NATAgent-INVITE: NATContinuatiuon already STOPPED " + c + ", remote " + remote);
				}
				else if (c.getState() == 3) {
					// An existing continuation in state 3 moves to state 4 and keeps its role.
					c.setState((byte) 4);
				}
				else if (c.getRole() == 0 && c.getState() == 9) {
					c.setRole((byte) 1);
					c.setState((byte) 6);
				}
				else {
					// Any other role and state pair is logged and left unchanged.
					log.warning("NATAgent-INVITE: Illegal INVITE message - c=" + c + ", remote=" + remote);
				}
			}
			else {
				// A connected remote needs no traversal, so the invite is dropped.
				log.info("NATAgent-INVITE: Already connected - remote=" + remote);
			}
		}
	}

	/**
	 * Receive a callback request to accept direct connection back to originator.
	 */
	public void receiveMessage(final NATCallbackMessage message) {
		final long targetId = message.getTargetPeerId();
		// Relaying works as for the invite: forwarded unchanged when the target is listed, dropped
		// with a log line otherwise.
		if (targetId != owner.getGuid()) {
			if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-CALLBACK: Relaying from " + message.getRemoteGuid() + " to " + targetId);
			}
			RemotePeer remote = owner.getPeerList().getPeer(targetId);
			if (remote != null) {
				try {
					remote.sendMessage(message);
				}
				catch (PeerUnavailableException e) {
					if (log.isLoggable(Level.FINER)) {
						log.finer("NATAgent-CALLBACK: Peer unavailable for relay - " + remote);
					}
				}
				catch (PeerException e) {
					log.log(Level.WARNING, "NATAgent-CALLBACK: Unhandled Exception", e);
				}
			}
			else if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-CALLBACK: Peer not found for relay - targetId=" + targetId);
			}
		}
		else {
			final long natId = message.getNatId();
			final PeerLocation publicLocation = message.getPublicLocation();
			if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-CALLBACK: Received [" + natId + "] from " + publicLocation + ", " + message);
			}
			RemotePeer remote = owner.getPeerList().addPeer(publicLocation);
			// A callback only counts for a peer that is already traversing; it never starts a
			// continuation.
			if (remote.isTraversing()) {
				NATContinuation c = remote.getContinuation(natId);
				if (c != null) {
					if (c.isStopped()) {
						log.info("NATAgent-CALLBACK: NATContinuatiuon already STOPPED " + c + ", remote " + remote);
					}
					else if (c.getRole() == 1) {
						// Only a live continuation in role 1 accepts the callback and moves to
						// state 8, whatever its previous state.
						c.setState((byte) 8);
					}
					else {
						log.info("NATAgent-CALLBACK: Illegal NATContinuatiuon " + c + ", remote " + remote);
					}
				}
				else {
					// A traversing peer with no continuation for this natId is logged and the
					// callback is dropped.
					log.warning("NATAgent-CALLBACK: NO Continuation! - remote=" + remote);
				}
			}
			else {
				log.info("NATAgent-CALLBACK: RemotePeer is NOT traversing! - remote=" + remote);
			}
		}
	}

	/**
	 * Reverse role and continue traversal.
	 */
	public void receiveMessage(final NATSwapMessage message) {
		final long targetId = message.getTargetPeerId();
		// Relayed the same way as invites and callbacks when not addressed to this peer.
		if (targetId != owner.getGuid()) {
			if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-SWAP: Relaying from " + message.getRemoteGuid() + " to " + targetId);
			}
			RemotePeer remote = owner.getPeerList().getPeer(targetId);
			if (remote != null) {
				try {
					remote.sendMessage(message);
				}
				catch (PeerUnavailableException e) {
					if (log.isLoggable(Level.FINER)) {
						log.finer("NATAgent-SWAP: Peer unavailable for relay - " + remote);
					}
				}
				catch (PeerException e) {
					log.log(Level.WARNING, "NATAgent-SWAP: Unhandled Exception", e);
				}
			}
			else if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-SWAP: Peer not found for relay - targetId=" + targetId);
			}
		}
		else {
			final long natId = message.getNatId();
			final long sourceId = message.getSourceId();
			if (log.isLoggable(Level.FINER)) {
				log.finer("NATAgent-SWAP: Received [" + natId + "] from " + sourceId + ", " + message);
			}
			// The remote is looked up by the source id in the message, not by public location, and
			// an unknown source is only logged.
			RemotePeer remote = owner.getPeerList().getPeer(sourceId);
			if (remote != null) {
				if (remote.isTraversing()) {
					NATContinuation c = remote.getContinuation(natId);
					if (c != null) {
						if (c.isStopped()) {
							log.info("NATAgent-SWAP: NATContinuation already STOPPED " + c + ", " + remote);
						}
						else if (c.getRole() == 1) {
							// A swap turns a role 1 continuation into role 0 and sets it to state
							// 2.
							c.setRole((byte) 0);
							c.setState((byte) 2);
						}
						else {
							log.info("NATAgent-SWAP: Illegal NATContinuation " + c + ", " + remote);
							// Any other role is logged and also forced to state 1, unlike the
							// invite and callback handlers, which leave such continuations
							// untouched.
							c.setState((byte) 1);
						}
					}
					else {
						log.warning("NATAgent-SWAP: NO Continuation! - remote=" + remote);
					}
				}
				else {
					log.info("NATAgent-SWAP: RemotePeer is NOT traversing! - remote=" + remote);
				}
			}
			else {
				log.info("NATAgent-SWAP: Illegal RemotePeer reference for " + sourceId + ", remote is " + remote);
			}
		}
	}

}
