/*
 * Event for a file the watcher reports as deleted.
 */
package com.renrilin.io.filewatcher.events;

import java.io.File;

public class FileDeletedEvent extends FileEvent {
  private static final long serialVersionUID = 1L;

  public FileDeletedEvent(Object source, File file) {
    super(source, file);
  }
}
