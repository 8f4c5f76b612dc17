package com.renrilin.backup.restore;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.messaging.MessageException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteRestoreQueue extends RestoreQueue {

    private static final Logger log = Logger.getLogger(RemoteRestoreQueue.class.getName());

    public RemoteRestoreQueue(BackupSource backupSource, ManifestManager manifestManager, SecureRestoreJob job) {
        super(backupSource, manifestManager, job);
    }

    @Override
    protected RestoreResult processRestoreTodo(RestoreTodo todo) {
        // The result holds just the file id's hex form. Only some catch branches below flag it
        // with an unknown problem.
        RestoreResult result = new RestoreResult(todo.getFileVersion().getFileId().asHex());
        try {
            long start = System.currentTimeMillis();

            // execute restore
            IBackupHandler restoreHandler = todo.getBackupHandler();
            restoreHandler.init(env, new RestoreQueue.RestoreControl(), todo.getFileVersion());
            restoreHandler.executeRemoteRestore();

            // The guard means the log text and elapsed time are only built when FINER output is
            // on.
            if (finer()) {
                log.finer(backupSource.getSourceId() + ": Done sending restore data for "
                        + todo.getFileVersion().getFileId() + ", "
                        + todo.getFileVersion().getVersion().getSourceLength() + " bytes, time(ms): "
                        + (System.currentTimeMillis() - start));
            }
        }
        catch (QueueNotRunningException e) {
            // preempted
            log.info(msg("QueueNotRunningException while restoring. Skipping! task=" + todo));
        }
        catch (BackupHandler.BlockNotFoundException e) {
            log.warning(msg("BlockNotFoundException while restoring. Skipping! task=" + todo + ", e=" + e));
            result.setProblemUnknown();
        }
        catch (FileManifest.FileManifestEntryRemovedException e) {
            log.log(Level.WARNING, e.getMessage(), e);
            result.setProblemUnknown();
        }
        catch (DataFileClosedException e) {
            log.info(msg("DataFileClosedException while restoring.  Killing restore! " + e));
            kill();
        }
        catch (MessageException e) {
            killAndCloseSession("Caught MessageException while restoring.  Killing restore and closing session! ",
                    e);
            result.setProblemUnknown();
        }
        catch (Exception e) {
            killAndCloseSession("Caught Exception.  Killing restore and closing session! " + e, e);
            result.setProblemUnknown();
        }
        return result;
    }

    /**
     * Tell the target that the restore job has started.
     */
    @Override
    protected void restoreStarted(RestoreJob ins) throws com.renrilin.messaging.MessageException {
        // The base runs first. Its message is sent only if the queue is not killed by then, so a
        // killed restore sends nothing over the session.
        super.restoreStarted(ins);
        if (!isKilled()) {
            backupSource.sendMessage(new RestoreStartedMessage());
        }
    }

    /**
     * Tell the target that the restore job has stopped.
     */
    @Override
    protected void restoreStopped(boolean completed) throws com.renrilin.messaging.MessageException {
        super.restoreStopped(completed);
        if (!isKilled()) {
            backupSource.sendMessage(new RestoreStoppedMessage(completed));
        }
    }

    @Override
    protected void notifyFileRestoreDone(RestoreTodo todo) throws com.renrilin.messaging.MessageException {
        // Only delegates; a file that finishes well sends no message of its own, unlike a failure.
        super.notifyFileRestoreDone(todo);
    }

    @Override
    protected void notifyFileRestoreFailed(RestoreTodo todo, RestoreResult result)
            throws com.renrilin.messaging.MessageException {
        super.notifyFileRestoreFailed(todo, result);
        // The failed file's still-encrypted version goes to the other side only while the queue is
        // live.
        if (!isKilled()) {
            backupSource.sendMessage(new FileRestoreFailedMessage(todo.getFileVersion()));
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("RemoteRestoreQueue@").append(hashCode()).append("[ ");
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }
}
