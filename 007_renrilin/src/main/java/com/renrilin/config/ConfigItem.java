package com.renrilin.config;

import com.renrilin.event.IListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One setting. It starts with its default value; overwritten tells whether it was changed since
 * (by setValue, or by reading XML in overwritten mode), which decides whether it is saved. A
 * locked item was fixed by an administrator. Listeners hear an AConfigItemModifiedEvent of the
 * class they registered for whenever setValue changes the value.
 */
public class ConfigItem<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ConfigItem.class.getName());

	private T value;
	private boolean overwritten;
	private boolean locked;
	private transient List<Registration> listeners;

	private static final class Registration {
		final IListener listener;
		final Class<? extends AConfigItemModifiedEvent> eventClass;

		Registration(IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass) {
			this.listener = listener;
			this.eventClass = eventClass;
		}
	}

	public ConfigItem() {
	}

	public ConfigItem(T defaultValue) {
		this.value = defaultValue;
	}

	public T getValue() {
		return value;
	}

	/**
	 * True when the value is set (a String also not empty).
	 */
	public boolean hasValue() {
		return value != null && !(value instanceof String && ((String) value).isEmpty());
	}

	/**
	 * Sets the value and marks the item overwritten; listeners hear of it when the value differs
	 * from the one before.
	 */
	public ConfigItem<T> setValue(T value) {
		T old = this.value;
		this.value = value;
		this.overwritten = true;
		if (!Objects.equals(old, value)) {
			fireModified();
		}
		return this;
	}

	public boolean isOverwritten() {
		return overwritten;
	}

	public void setOverwritten(boolean overwritten) {
		this.overwritten = overwritten;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public synchronized void addListener(IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass) {
		if (listeners == null) {
			listeners = new ArrayList<Registration>();
		}
		listeners.add(new Registration(listener, eventClass));
	}

	public synchronized void removeListener(IListener listener) {
		if (listeners != null) {
			listeners.removeIf(r -> r.listener == listener);
		}
	}

	/**
	 * Sends each listener a new event of its registered class.
	 */
	protected void fireModified() {
		List<Registration> targets;
		synchronized (this) {
			if (listeners == null || listeners.isEmpty()) {
				return;
			}
			targets = new ArrayList<Registration>(listeners);
		}
		for (Registration r : targets) {
			try {
				AConfigItemModifiedEvent event = r.eventClass.getDeclaredConstructor().newInstance();
				event.setConfigItem(this);
				r.listener.handleEvent(event);
			} catch (Exception e) {
				log.log(Level.WARNING, "Unable to notify config listener " + r.listener + " with " + r.eventClass.getName() + ", " + e, e);
			}
		}
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
