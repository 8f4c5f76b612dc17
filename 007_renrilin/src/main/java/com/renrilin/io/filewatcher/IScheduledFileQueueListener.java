package com.renrilin.io.filewatcher;

import java.util.Collection;

/**
 * Told by a ScheduledFileQueue when actions fall due and when the queue's content changes.
 */
public interface IScheduledFileQueueListener {

  public void handleScheduledFileActions(Collection<ScheduledFileAction> fileActions);

  public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats stats);
}
