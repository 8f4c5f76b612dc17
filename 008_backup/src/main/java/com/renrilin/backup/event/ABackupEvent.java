/*
 * Base for all backup events; it passes any source object straight to Event.
 */
package com.renrilin.backup.event;

import com.renrilin.event.Event;

/**
 * Partial IBackupEvent implementation.
 */
public abstract class ABackupEvent extends Event implements IBackupEvent {
	public ABackupEvent(Object source) {
		super(source);
	}

}
