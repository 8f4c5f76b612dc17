package com.renrilin.io.filewatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Changes reported by a watcher driver reach the queue through FileChangePublisher and are merged
 * per file before they are handed on.
 */
public class ScheduledFileQueueTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A driver that only keeps the watcher, so the test can report changes through it. */
  private static class TestDriver implements IFileWatcherDriver {
    FileWatcher watcher;

    public void setFileWatcher(FileWatcher fileWatcher) {
      watcher = fileWatcher;
    }

    public void startWatching(File[] paths, boolean watchSubDirs) {
    }

    public void startWatching(File path, boolean watchSubDirs) {
    }

    public void stopWatching(File path) {
    }

    public void stop() {
    }
  }

  @Test
  public void changesAreMergedPerFileAndDeliveredOnFlush() throws Exception {
    File root = tmp.getRoot();
    File dir = tmp.newFolder("dir");
    File child = new File(dir, "child.txt");
    File created = new File(root, "created.txt");
    File modified = new File(root, "modified.txt");

    final List<ScheduledFileAction> delivered = new ArrayList<ScheduledFileAction>();
    final CountDownLatch latch = new CountDownLatch(1);
    IScheduledFileQueueListener listener = new IScheduledFileQueueListener() {
      public void handleScheduledFileActions(Collection<ScheduledFileAction> actions) {
        delivered.addAll(actions);
        latch.countDown();
      }

      public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats stats) {
      }
    };
    TestDriver driver = new TestDriver();
    ScheduledFileQueue queue = new ScheduledFileQueue(listener, driver, false);
    queue.startWatching(root);
    try {
      driver.watcher.fileCreated(dir);
      driver.watcher.fileCreated(child); // below a queued directory: tracked as its child
      driver.watcher.fileCreated(created);
      driver.watcher.fileDeleted(created); // created then deleted: nothing left to do
      driver.watcher.fileModified(modified);
      driver.watcher.fileDeleted(modified); // modified then deleted: a deletion

      ScheduledFileQueue.ScheduledFileStats stats = queue.getStats();
      assertEquals(3, stats.getNumFiles()); // dir, its child, modified.txt

      queue.flushScheduledFiles();
      queue.startSchedule();
      assertTrue("actions not delivered", latch.await(10, TimeUnit.SECONDS));
    } finally {
      queue.stop();
    }

    Map<File, Integer> byFile = new HashMap<File, Integer>();
    for (ScheduledFileAction a : delivered) {
      byFile.put(a.getFile(), a.getAction());
    }
    assertEquals(2, byFile.size());
    assertEquals(Integer.valueOf(0), byFile.get(dir));
    assertEquals(Integer.valueOf(2), byFile.get(modified));
  }
}
