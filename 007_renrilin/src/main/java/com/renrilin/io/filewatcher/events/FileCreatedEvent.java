/*
 * Event for a file the watcher reports as newly created.
 */
package com.renrilin.io.filewatcher.events;

import java.io.File;

public class FileCreatedEvent extends FileEvent {
  private static final long serialVersionUID = 1L;

  public FileCreatedEvent(Object source, File file) {
    super(source, file);
  }
}
