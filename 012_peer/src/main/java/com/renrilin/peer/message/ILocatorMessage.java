package com.renrilin.peer.message;

/**
 * Marks the messages handled by the LocatorAgent.
 */
public interface ILocatorMessage extends IPeerMessage {
}
