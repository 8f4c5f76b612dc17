package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

import java.io.File;

/**
 * A change to one file reported by a file watcher.
 */
public abstract class FileEvent extends Event {
  private static final long serialVersionUID = 1L;

  private final File file;

  public FileEvent(Object source, File file) {
    super(source);
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  @Override
  public String toString() {
    return getName() + "[file=" + file + "]";
  }
}
