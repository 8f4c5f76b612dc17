package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

/**
 * Sent when a watcher driver has finished a pass over its changes.
 */
public class FinishedEvent extends Event {
  private static final long serialVersionUID = 1L;

  public FinishedEvent(Object source) {
    super(source);
  }
}
