/*
 * Turns the FileWatcher callbacks into events. Each callback builds one event with this publisher
 * as its source and hands it to a private Publisher. Listeners reach that Publisher only through
 * addListener, together with the event classes given there, and leave it through removeListener.
 */
package com.renrilin.io.filewatcher;

import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;

import java.io.File;

/**
 * A FileWatcher that publishes each change its driver reports as an event (FileCreatedEvent,
 * FileModifiedEvent, FileDeletedEvent, FinishedEvent) to its listeners.
 */
public class FileChangePublisher extends FileWatcher {
  /**
   * Created per instance, so listeners added here hear only the changes of this watcher's driver.
   */
  private final Publisher publisher = new Publisher();

  public FileChangePublisher(IFileWatcherDriver driver) {
    super(driver);
  }

  public void addListener(IListener listener, Class<?>... eventClasses) {
    publisher.addListener(listener, eventClasses);
  }

  public void removeListener(IListener listener) {
    publisher.removeListener(listener);
  }

  @Override
  public void fileCreated(File file) {
    publisher.send(new FileCreatedEvent(this, file));
  }

  @Override
  public void fileModified(File file) {
    publisher.send(new FileModifiedEvent(this, file));
  }

  @Override
  public void fileDeleted(File file) {
    publisher.send(new FileDeletedEvent(this, file));
  }

  @Override
  public void finished() {
    publisher.send(new FinishedEvent(this));
  }

  @Override
  public String toString() {
    // Names only the driver's class, so two publishers over drivers of the same type print alike.
    return "FileChangePublisher[driver=" + getDriver().getClass().getSimpleName() + "]";
  }
}
