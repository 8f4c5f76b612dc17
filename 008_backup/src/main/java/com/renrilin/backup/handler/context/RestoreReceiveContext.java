/*
 * Receives one restored file version into a temporary file and then moves it to its destination.
 * For non-directory versions, init opens a handle on the temp file and callers write through
 * getFileChannel, so init must run before any writing. finishRestore closes that handle and checks
 * the checksum when the job asks for validation. It then renames or copies the temp file onto the
 * output path, first moving any existing file aside, and falls back to a restore-prefixed name
 * when that fails. Problems are recorded on the RestoreResult instead of thrown, and the temp file
 * is deleted at the end.
 */
package com.renrilin.backup.handler.context;

import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreReceiveContext extends Context {

    private static final Logger log = Logger.getLogger(RestoreReceiveContext.class.getName());

    /**
     * Name prefixes: one for the temp file, one numbered with a counter for a displaced existing
     * file, one for the fallback path, and one applied when the checksum fails.
     */
    private static final String RESTORE_TMP = ".cprestoretmp";
    private static final String ORIGINAL = "original";
    private static final String RESTORE = "restore.";
    private static final String FAILED = "restore.failed-checksum.";

    private final IBackupHandler backupHandler;
    private final FileVersion fileVersion;
    /**
     * Not final because finishRestore can redirect it to a failed-checksum or fallback name, and
     * getOutputFile then returns the changed path.
     */
    private File outputFile;
    private final File tmpFile;

    private FileHandle fileHandle;

    private final RestoreJob restoreJob;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean parentLocked;

    public RestoreReceiveContext(Control control, IBackupHandler backupHandler, FileVersion fileVersion, File outputFile, RestoreJob job) {
        super(control);
        this.backupHandler = backupHandler;
        this.fileVersion = fileVersion;
        this.outputFile = outputFile;
        this.tmpFile = getTempFile(outputFile);
        this.restoreJob = job;
    }

    /**
     * The temp file sits in the output's parent directory, or in the JVM temp directory when the
     * output has no parent, and is named by the prefix plus UniqueId.generateId().
     */
    private File getTempFile(File outputFile) {
        File parent = outputFile.getParentFile();
        String dir;
        if (parent != null) {
            dir = parent.getAbsolutePath();
        }
        else {
            dir = System.getProperty("java.io.tmpdir");
        }

        return new File(dir + "/" + RESTORE_TMP + UniqueId.generateId());
    }

    /**
     * Directory versions get no handle, so fileHandle stays null for them and getFileChannel must
     * not be called.
     */
    public void init() throws IOException {

        // create tmp file
        if (!fileVersion.isDirectory()) {
            setFileHandle(tmpFile);
        }
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }

    /**
     * Paths that are existing directories are skipped, which leaves fileHandle unchanged.
     */
    protected final void setFileHandle(File file) throws IOException {
        if (!file.isDirectory()) {
            fileHandle = FileHandle.getFileHandle(file, true);
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    /**
     * Valid only after init has opened the handle for a non-directory version; otherwise
     * fileHandle is null.
     */
    public FileChannel getFileChannel() {
        return fileHandle.getFileChannel();
    }

    /**
     * Synchronized, so two calls cannot interleave the rename and replace steps on this context's
     * files. Directory versions, and an absent temp file, leave the result untouched.
     */
    public synchronized void finishRestore(RestoreResult result) {

        if (!fileVersion.isDirectory()) {

            // Closed first, so the rename, copy and delete steps below act on a file this context
            // no longer holds open.
            FileHandle.close(fileHandle);

            if (tmpFile != null && tmpFile.exists()) {

                try {
                    // validate
                    boolean valid = validate(tmpFile);

                    // A failed checksum does not stop the restore: outputFile is switched to the
                    // failed-checksum prefixed name, and every later step, including the existence
                    // check, uses that new path.
                    if (!valid) {
                        result.setProblemChecksumFailed();

                        // we invalid checksum! restore all files to invalid checksum file names
                        this.outputFile = new File(FileUtility.prepend(outputFile, FAILED));

                        if (fine()) {
                            log.fine("Checksum invalid!  Restoring to different file name - outputFile=" + outputFile);
                        }
                    }

                    // Set by any failure that should send the restore to the restore-prefixed
                    // fallback name.
                    boolean newFile = false;

                    // check if anything exists
                    if (!outputFileExists(outputFile)) {
                        try {
                            // simple case
                            replace(tmpFile, outputFile);
                        }
                        catch (IOException e) {
                            // A resource file whose replace fails is only logged. newFile stays
                            // false, the result gets no problem flag, and the finally block
                            // deletes the temp copy.
                            if (fileVersion.isResourceFile()) {
                                log.warning("Failed to restore resource file=" + outputFile + ", skipping. e=" + e);
                            }
                            else {
                                log.log(Level.WARNING, "Exception restoring file=" + outputFile + ", e=" + e, e);
                                // change our restore path - not overwriting if it exists.
                                newFile = true;
                            }
                        }
                    }
                    else {
                        // file exists, rename it to ensure it goes away.

                        // get next available name
                        File f = getNextName(outputFile);

                        // rename outputFile to next original name
                        boolean r = outputFile.renameTo(f);

                        // By here the existing file has been renamed to the first free name from
                        // getNextName, and r reports whether that rename worked.
                        if (r) {
                            // output file has been renamed, now try and replace
                            try {
                                replace(tmpFile, outputFile);

                                // if overwrite then it's ok to remove the renamed original
                                if (restoreJob.isOverwrite()) {
                                    // Without overwrite, the displaced original is kept beside the
                                    // restored file under its numbered original name.
                                    f.delete();
                                }
                            }
                            catch (IOException e) {

                                // failed replace the file, rename original back to
                                // outputFile
                                log.warning("Failed to replace " + outputFile + " with " + tmpFile);
                                // Moves the displaced original back, so the destination holds what
                                // it held before; the restore then goes to the fallback name.
                                f.renameTo(outputFile);

                                // change our restore path
                                newFile = true;
                            }
                        }
                        else {
                            log.warning("Failed to rename output file! - outputFile=" + outputFile);

                            // change our restore path
                            newFile = true;
                        }
                    }

                    // In the fallback, the path becomes the restore-prefixed name, and the result
                    // records both that path and the problem. If this replace throws, the catch
                    // below marks the problem as unknown.
                    if (newFile) {
                        // file could not be created, create new one
                        this.outputFile = getNewFile(outputFile);
                        replace(tmpFile, outputFile);
                        result.setActualOutputPath(outputFile.getAbsolutePath());
                        result.setProblemUnableToReplaceOriginal();
                    }
                }
                catch (Exception e) {
                    // Any exception, including those from validate or the fallback replace, is
                    // logged and reported as an unknown problem instead of propagating.
                    log.log(Level.WARNING, "Exception restoring file=" + outputFile + ", e=" + e, e);
                    result.setProblemUnknown();
                }
                finally {
                    // Runs whether or not the move succeeded; after a successful rename the temp
                    // file is already gone and delete just returns false.
                    try {
                        tmpFile.delete();
                    }
                    catch (Exception e) {
                        DebugException d = new DebugException("Exception deleting tmpFile=" + tmpFile + e, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                }
            }
        }
    }

    /**
     * Passes unless the job asks for validation and the handler's restore checksum differs from
     * the version's source checksum. A null restore checksum counts as valid.
     */
    protected boolean validate(File tmpFile) throws IOException {
        boolean valid = true;
        if (restoreJob.isValidate()) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Validating outputFile=" + outputFile + ", tmpFile=" + tmpFile);
            }

            MD5Value versionChecksum = fileVersion.getVersion().getSourceChecksum();
            MD5Value restoreChecksum = backupHandler.getRestoreChecksum();

            if (restoreChecksum != null && !versionChecksum.equals(restoreChecksum)) {
                log.warning("Restore file FAILED checksum! - fileVersion=" + fileVersion);
                valid = false;
            }
        }
        return valid;
    }

    protected boolean outputFileExists(File outputFile) {
        return outputFile.exists();
    }

    /**
     * Tries a rename first, except for resource files, which always go through copy and delete. A
     * failed rename also falls back to the copy. Example: a normal file whose rename returns true
     * returns at once, with no copy made.
     */
    protected void replace(File tmpFile, File outputFile) throws IOException {

        // if resource file then we must copy no matter what
        if (!fileVersion.isResourceFile()) {
            boolean b = tmpFile.renameTo(outputFile);

            if (b) {
                return; // success!
            }

            log.finer("Failed to rename file.  Try copy/delete. " + outputFile);
        }

        // try to copy file
        FileUtility.copyFile(tmpFile, outputFile);
        tmpFile.delete();
    }

    /**
     * Tries the original1. through original999. prefixed names and returns the first that does not
     * exist. If all of them exist, the last one tried, original999., is returned.
     */
    private File getNextName(File file) {
        File rename = null;
        for (int num = 1; num < 1000; num++) {
            rename = fileVersion.getFile(FileUtility.prepend(file, ORIGINAL + num + "."));
            if (!rename.exists()) {
                break;
            }
        }
        return rename;
    }

    /**
     * The fallback has a single fixed prefix with no counter and is resolved through
     * fileVersion.getFile.
     */
    private File getNewFile(File file) {
        File rename = fileVersion.getFile(FileUtility.prepend(file, RESTORE));
        return rename;
    }

    public boolean isParentLocked() {
        return parentLocked;
    }

    public void setParentLocked(boolean parentLocked) {
        this.parentLocked = parentLocked;
    }

    /**
     * Lets callers skip building fine-level log messages when that level is off.
     */
    protected static boolean fine() {
        return log.isLoggable(Level.FINE);
    }
}
