/*
 * Abstract base event whose no-argument constructor passes a null source.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

public abstract class TaskEvent extends Event {

    public TaskEvent() {
        super(null);
    }

    public TaskEvent(Object source) {
        super(source);
    }

}
