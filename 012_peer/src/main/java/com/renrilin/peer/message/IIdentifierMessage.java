package com.renrilin.peer.message;

/**
 * Marks the messages handled by the IdentifierAgent.
 */
public interface IIdentifierMessage extends IPeerMessage {
}
