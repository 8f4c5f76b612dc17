package com.renrilin.event;

/**
 * Something that happened, sent by a publisher to the listeners registered for its class.
 */
public interface IEvent {

	public String getName();

	public Object getSource();
}
