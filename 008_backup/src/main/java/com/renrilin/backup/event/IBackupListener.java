package com.renrilin.backup.event;

/**
 * Marks an object that receives backup events through handleEvent(XxxEvent) methods; the backup
 * manager wraps it in a Listener for every IBackupEvent.
 */
public interface IBackupListener {
}
