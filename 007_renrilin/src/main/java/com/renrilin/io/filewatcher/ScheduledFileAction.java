package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A pending change to a file: the action code (0 created, 1 modified, 2 deleted), when it falls
 * due, and the changed files below it that were folded into it instead of being queued alone.
 */
public class ScheduledFileAction {
  private final File file;
  private int action;
  private long scheduledTime;
  /** Last seen length of the file itself, -1 until known. */
  private long fileSize = -1;
  /** Children folded into this action, with their length when last seen (0 for directories). */
  private final Map<File, Long> children = new HashMap<File, Long>();

  public ScheduledFileAction(File file, int action, long scheduledTime) {
    this.file = file;
    this.action = action;
    this.scheduledTime = scheduledTime;
  }

  public File getFile() {
    return file;
  }

  public int getAction() {
    return action;
  }

  public void setAction(int action) {
    this.action = action;
  }

  public long getScheduledTime() {
    return scheduledTime;
  }

  public void setScheduledTime(long scheduledTime) {
    this.scheduledTime = scheduledTime;
  }

  /**
   * Records the current length of the given file (0 for a directory or missing file).
   * 
   * @return true when it differs from the length recorded before
   */
  public boolean setFileSize(File f) {
    long size = f.isDirectory() ? 0 : f.length();
    boolean changed = size != fileSize;
    fileSize = size;
    return changed;
  }

  /**
   * Folds a changed file below this one into this action; tracking it again updates its size.
   */
  public void trackChild(File child) {
    children.put(child, child.isDirectory() ? 0L : child.length());
  }

  public int getNumChildren() {
    return children.size();
  }

  public long getSizeOfChildren() {
    long total = 0;
    for (Long size : children.values()) {
      total += size;
    }
    return total;
  }

  @Override
  public String toString() {
    return "ScheduledFileAction[file=" + file + ", action=" + action + ", scheduledTime=" + new Date(scheduledTime)
        + ", #children=" + children.size() + "]";
  }
}
