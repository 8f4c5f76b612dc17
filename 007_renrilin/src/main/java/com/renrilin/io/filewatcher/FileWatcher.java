/*
 * Base class for code that reacts to file created, modified and deleted callbacks and a finished
 * callback. The actual watching is delegated to an IFileWatcherDriver. The constructor hands this
 * object to that driver through setFileWatcher, so the driver knows which watcher it serves. The
 * start, stop and stopWatching methods forward to the driver unchanged. The ignore methods keep a
 * PatternList of names that subclasses or drivers can test files against.
 */
package com.renrilin.io.filewatcher;

import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileWatcher {
  private static final Logger log = Logger.getLogger(FileWatcher.class.getName());

  // A list of patterns to ignore...
  private PatternList ignorePatterns = new PatternList();

  private final IFileWatcherDriver driver;

  /**
   * Without an explicit driver, a CacheFileWatcherDriver is created and bound to this watcher.
   */
  public FileWatcher() {
    this(new CacheFileWatcherDriver());
  }

  public FileWatcher(IFileWatcherDriver driver) {
    this.driver = driver;
    // The driver is bound before the constructor returns, so it can reach this watcher as soon as
    // startWatching is called.
    this.driver.setFileWatcher(this);
  }

  public IFileWatcherDriver getDriver() {
    return this.driver;
  }

  public abstract void fileCreated(File file);

  public abstract void fileModified(File file);

  public abstract void fileDeleted(File file);

  public abstract void finished();

  /**
   * Watching with this overload includes subdirectories.
   */
  public void startWatching(File path) throws Exception {
    this.startWatching(path, true);
  }

  public void startWatching(File path, boolean watchSubDirs) throws Exception {
    this.driver.startWatching(path, watchSubDirs);
  }

  public void stopWatching(File path) {
    this.driver.stopWatching(path);
  }

  public void stop() {
    this.driver.stop();
  }

  /**
   * Any exception from the pattern match is logged and reported as no match, so the file is then
   * treated as not ignored.
   */
  public boolean ignore(File file) {
    boolean match = false;
    try {
      match = this.ignorePatterns.match(file);
    } catch (Exception e) {
      log.log(Level.WARNING, "Exception in FileWatcher " + e, e);
    }
    return match;
  }

  public void addIgnorePattern(String pattern) {
    this.ignorePatterns.addPattern(pattern);
  }

  /**
   * Replaces the patterns inside the current PatternList and may throw on bad input. The
   * PatternList overload below swaps the whole object instead.
   */
  public void setIgnorePatterns(String ignorePatterns) throws Exception {
    this.ignorePatterns.setPatterns(ignorePatterns);
  }

  public void setIgnorePatterns(PatternList ignorePatterns) {
    this.ignorePatterns = ignorePatterns;
  }
}
