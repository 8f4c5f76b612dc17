/*
 * Base for events that keep their source in a transient field, so a serialized copy arrives
 * without its source. Subclasses can set the source after construction through setSource.
 */
package com.renrilin.event;

import java.io.Serializable;

/**
 * Base event holding its source; the name is the short class name.
 */
public abstract class Event implements IEvent, Serializable {
	private static final long serialVersionUID = 1L;

	private transient Object source;

	public Event(Object source) {
		this.source = source;
	}

	public String getName() {
		String name = getClass().getName();
		// Strips the package prefix; a nested class keeps its outer class name joined by '$', e.g.
		// Outer$Inner.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public Object getSource() {
		return source;
	}

	protected void setSource(Object source) {
		this.source = source;
	}

	@Override
	public String toString() {
		return getName() + "[source=" + source + "]";
	}
}
