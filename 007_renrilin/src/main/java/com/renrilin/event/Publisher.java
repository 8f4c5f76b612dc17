package com.renrilin.event;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends events to the listeners registered for the event's class (or one of its supertypes), on
 * the sending thread.
 */
public class Publisher {
	private static final Logger log = Logger.getLogger(Publisher.class.getName());

	private static final class Registration {
		final IListener listener;
		final Class<?>[] eventClasses;

		Registration(IListener listener, Class<?>[] eventClasses) {
			this.listener = listener;
			this.eventClasses = eventClasses;
		}

		boolean wants(IEvent event) {
			for (Class<?> c : eventClasses) {
				if (c.isInstance(event)) {
					return true;
				}
			}
			return false;
		}
	}

	private final List<Registration> registrations = new ArrayList<Registration>();

	/**
	 * Registers the listener for events of the given classes; with no class given, for every event.
	 */
	public void addListener(IListener listener, Class<?>... eventClasses) {
		if (eventClasses == null || eventClasses.length == 0) {
			eventClasses = new Class<?>[] { IEvent.class };
		}
		synchronized (registrations) {
			registrations.add(new Registration(listener, eventClasses));
		}
	}

	/**
	 * Removes every registration of this listener (compared by identity).
	 */
	public void removeListener(IListener listener) {
		synchronized (registrations) {
			registrations.removeIf(r -> r.listener == listener);
		}
	}

	public void send(IEvent event) {
		deliver(event);
	}

	public void sendEvent(IEvent event) {
		send(event);
	}

	/**
	 * Delivers the event to each interested listener now; a listener that throws does not stop the
	 * others.
	 */
	protected void deliver(IEvent event) {
		List<IListener> targets = new ArrayList<IListener>();
		synchronized (registrations) {
			for (Registration r : registrations) {
				if (r.wants(event) && !targets.contains(r.listener)) {
					targets.add(r.listener);
				}
			}
		}
		for (IListener l : targets) {
			try {
				l.handleEvent(event);
			} catch (RuntimeException e) {
				log.log(Level.WARNING, "Listener " + l + " failed on " + event + ", " + e, e);
			}
		}
	}
}
