package com.renrilin.event;

/**
 * Receives the events a publisher sends to it.
 */
public interface IListener {

	public void handleEvent(IEvent event);
}
