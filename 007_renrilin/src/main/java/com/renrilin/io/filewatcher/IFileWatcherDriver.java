/*
 * Contract that a FileWatcher delegates to: bound to one watcher, then started and stopped per
 * path or all at once.
 */
package com.renrilin.io.filewatcher;

import java.io.File;

public interface IFileWatcherDriver {
  public void setFileWatcher(FileWatcher fileWatcher);

  public void startWatching(File[] paths, boolean watchSubDirs) throws Exception;

  public void startWatching(File path, boolean watchSubDirs) throws Exception;

  public void stopWatching(File path);

  public void stop();
}
