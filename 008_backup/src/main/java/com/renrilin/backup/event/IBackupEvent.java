package com.renrilin.backup.event;

import com.renrilin.event.IEvent;

/**
 * An event of the backup engine, sent through the backup manager's publisher.
 */
public interface IBackupEvent extends IEvent {
}
