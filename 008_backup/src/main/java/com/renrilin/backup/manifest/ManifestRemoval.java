/*
 * Deletes a manifest directory or moves it aside, reporting outcomes only through the logger;
 * nothing is returned. removeManifest resolves both paths to absolute files and returns early when
 * the manifest directory is missing. It then either deletes the directory recursively through
 * FileUtility.deleteAll or hands it to moveManifest. moveManifest clears the soft delete location
 * by renaming any directory already there, ensures that path, and renames the manifest directory
 * onto it.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManifestRemoval {

    private static final Logger log = Logger.getLogger(ManifestRemoval.class.getName());

    /**
     * Removes the manifest at the given path. If softDeleteOfFiles = true, then the files are instead moved to the
     * softDeletePath.
     * 
     * @param softDeletePath
     *            can be null. If null and softDeleting, a warning is logged and nothing is moved.
     * @param logNonExistence
     *            if true, this will log a warning when the manifest directory doesn't exist.
     */
    public static void removeManifest(String manifestPath, boolean softDeleteOfFiles, String softDeletePath,
        boolean logNonExistence) {
        File manifestDir = new File(manifestPath).getAbsoluteFile();
        // Relative paths resolve against the working directory through getAbsoluteFile; a null
        // soft delete path stays null and is reported inside moveManifest.
        File softDeleteDir = (softDeletePath != null ? new File(softDeletePath).getAbsoluteFile() : null);
        if (!manifestDir.exists()) {
            if (logNonExistence)
                log.warning("Could not remove computer backup directory.  It doesn't exist: " + manifestDir);
            return;
        }

        if (softDeleteOfFiles) {
            moveManifest(manifestDir, softDeleteDir);
        } else if (FileUtility.deleteAll(manifestDir)) {
            log.info("Deleted backup directory: " + manifestDir);
        } else {
            log.warning("Could not delete backup directory: " + manifestDir);
        }
    }

    private static void moveManifest(File manifestDir, File softDeleteDir) {
        if (!manifestDir.exists())
            return;
        if (softDeleteDir == null) {
            DebugException d = new DebugException(
                "ERROR moving backup directory.  Soft delete path is NULL for manfest=" + manifestDir);
            log.log(Level.WARNING, d.getMessage(), d);
            return;
        }
        if (softDeleteDir.exists()) {
            // An existing soft delete directory keeps its name plus a dot and the current
            // milliseconds, e.g. "del" becomes "del.<millis>", so a previous soft delete is not
            // overwritten.
            File newSoftDeleteFile = new File(softDeleteDir + "." + System.currentTimeMillis());
            log.info("Soft delete directory already exists.  Renaming to " + newSoftDeleteFile);
            if (!softDeleteDir.renameTo(newSoftDeleteFile)) {
                log.warning("Cannot move backup directory.  Failed to rename existing soft delete directory: "
                    + softDeleteDir);
                return;
            }
        }
        // Each failed step logs a warning and returns, leaving the manifest directory in place.
        if (!FileUtility.ensurePath(softDeleteDir)) {
            log.warning("Cannot move backup directory.  Failed to ensure soft delete dir: " + softDeleteDir);
            return;
        }
        if (manifestDir.renameTo(softDeleteDir)) {
            log.info("Moved files from " + manifestDir + " to " + softDeleteDir);
        } else {
            log.warning("Backup directory move failed. Attemped to move from " + manifestDir + " to " + softDeleteDir);
        }
    }

    /**
     * Soft-deletes a relative "testmanifest" directory into a relative target path, without
     * warning if it is missing.
     */
    public static void main(String[] args) {
        ManifestRemoval.removeManifest("testmanifest", true, "TEST/testmanifest.DELETED", false);
    }
}
