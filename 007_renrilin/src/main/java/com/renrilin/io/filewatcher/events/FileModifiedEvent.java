/*
 * Event for a file the watcher reports as changed in place.
 */
package com.renrilin.io.filewatcher.events;

import java.io.File;

public class FileModifiedEvent extends FileEvent {
  private static final long serialVersionUID = 1L;

  public FileModifiedEvent(Object source, File file) {
    super(source, file);
  }
}
