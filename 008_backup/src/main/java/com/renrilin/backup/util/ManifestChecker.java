/*
 * Scans computer backup directories under a mount point and, for each one, writes a
 * missing-parents.txt report of file manifest entries whose parent id is not in that computer's
 * manifest. execute takes directories either from a guid file or from a listing of the mount
 * point, skips names that are not 15 or more digits, and calls logMissingParents for each computer
 * until numToCheck computers have been counted. The Stats counters are shared across the whole
 * run. The parent-id cache is cleared for each computer, because a lookup only holds within one
 * manifest.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ManifestChecker {
    private static final Logger log = Logger.getLogger(ManifestChecker.class.getName());
    /**
     * Compared against numComputers, which counts a computer before it is checked, so failed
     * checks count too. With numToCheck=2 the loop stops after the second qualifying directory,
     * and with 0 or less it stops after the first one.
     */
    private final int numToCheck;
    private final ManifestChecker.Stats stats = new ManifestChecker.Stats();
    /**
     * Holds only parent ids found in the current manifest; ids that were not found are never
     * cached.
     */
    private final Set<FileId> parentIdCache = new HashSet();
    boolean includeRemoved;

    public ManifestChecker(int numToCheck) {
        this.numToCheck = numToCheck;

        // Defaults to false; when true, removed entries are also passed to the iterator.
        this.includeRemoved = SystemProperties.getOptionalBoolean("includeRemoved", false);
    }

    public void execute(File mountPointDir, File guidFile) {
        if (!mountPointDir.isDirectory()) {
            log.warning("Mount point dir is not a directory! " + mountPointDir);
            return;
        }
        Stopwatch st = new Stopwatch();
        log.info("STARTING MANIFEST CHECKER for mountPointDir=" + mountPointDir);

        File[] computerDirs = getComputerDirs(mountPointDir, guidFile);
        int num = computerDirs.length;
        log.info("#computerDirs=" + num);
        for (int i = 0; i < computerDirs.length; i++) {
            File computerDir = computerDirs[i];
            log.fine(i + 1 + "/" + num + "; computerDir=" + computerDir);
            // Guid-file entries were already checked to be directories, but a plain listing of the
            // mount point can include plain files.
            if (!computerDir.isDirectory()) {
                continue;
            }
            if (!Pattern.matches("\\d{15,}", computerDir.getName())) {
                log.info("This is not a computer backup repository root: " + computerDir.getAbsolutePath());
            } else {
                try {
                    this.stats.numComputers += 1L;

                    logMissingParents(computerDir);
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Exception checking computerDir=" + computerDir + ", " + e, e);
                    this.stats.numExceptions += 1L;
                }
                // The limit is checked only after a computer has been counted, so at least one
                // computer is always processed once one qualifies.
                if (this.stats.numComputers >= this.numToCheck) {
                    log.info("Reached limit to check. numToCheck=" + this.numToCheck);
                    break;
                }
            }
        }
        log.info("DONE with MANIFEST CHECKER for mountPointDir=" + mountPointDir + ", time(ms)=" + st.stop() + ", stats=" + this.stats);
    }

    /**
     * With a guid file, each trimmed line is resolved under the mount point, and lines that do not
     * name an existing directory are logged and dropped. If reading fails, the stack trace is
     * printed and the directories read so far are still returned.
     */
    private File[] getComputerDirs(File mountPointDir, File guidFile) {
        File[] computerDirs;
        if (guidFile != null) {
            ArrayList files = new ArrayList();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(guidFile));
                String guid;
                while ((guid = reader.readLine()) != null) {
                    guid = guid.trim();
                    File computerDir = new File(mountPointDir + "/" + guid);
                    if ((!computerDir.exists()) || (!computerDir.isDirectory())) {
                        log.warning("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
                    } else {
                        files.add(computerDir);
                    }
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            computerDirs = (File[]) files.toArray(new File[files.size()]);
        } else {
            computerDirs = mountPointDir.listFiles();
        }
        return computerDirs;
    }

    private void logMissingParents(File computerDir) throws Throwable {
        long guid = Long.valueOf(computerDir.getName());
        // File ids are looked up per manifest, so parents cached for the previous computer must
        // not carry over.
        this.parentIdCache.clear();

        File file = new File(computerDir + "/missing-parents.txt");
        // The old report is deleted before the lock check, so a computer whose manifest fails to
        // lock ends the run with no report file.
        file.delete();

        log.info(guid + ": START writing missing parents to " + file);

        String fmfPath = computerDir + "/" + "cpfmf";
        String hdfPath = computerDir + "/" + "cphdf";
        FileManifest fmf = new FileManifest(fmfPath, hdfPath);
        try {
            fmf.open();
            if (!fmf.isLocked()) {
                log.warning(guid + ": Skipping FMF that failed to lock " + fmf);
                return;
            }
            Set<FileId> missing = new HashSet();
            int num = 0;
            FileOutputStream out = new FileOutputStream(file);
            try {
            IOIterator<FileManifest.FileManifestEntry> iter = fmf.fileManifestEntryIterator(this.includeRemoved);
            while (iter.hasNext()) {
                FileManifest.FileManifestEntry entry = iter.next();
                num++;
                // A progress line is logged every 10000 entries, for example at 10000 and at
                // 20000.
                if (num % 10000 == 0) {
                    log.info(guid + ": ++ " + num);
                }
                // Removed entries are always written as "REMOVED|parentId", with no existence
                // check, and are never added to missing.
                if (entry.isRemoved()) {
                    SecureBackupFile bf = entry.getSecureFileVersion().getBackupFile();
                    String line = "REMOVED|" + bf.getParentFileId();
                    out.write((line + "\n").getBytes());
                } else {
			        FileId parentFileId = entry.getSecureFileVersion().getBackupFile().getParentFileId();
			        if (parentFileId.equals(FileId.ROOT_ID)) {
			            log.info(guid + ": Skipping file because parent is ROOT. " + entry.getSecureFileVersion().getBackupFile());
			        }
			        else if ((!parentExists(fmf, parentFileId)) && (!missing.contains(parentFileId))) {
			            missing.add(parentFileId);
			            SecureBackupFile bf = entry.getSecureFileVersion().getBackupFile();
			            String line = bf.getFileId() + "|" + bf.getParentFileId();
			            out.write((line + "\n").getBytes());
			        }
		        }
            }
            } finally {
                out.close();
            }
            // Counted once per computer, however many parents are missing.
            if (!missing.isEmpty()) this.stats.numWithMissingParents += 1L;
            log.info(guid + ": DONE writing missing parents! num=" + num + ", #missing=" + missing.size());
            log.info(guid + ": MISSING: " + missing);
            log.info(guid + ": ------------------------------------------------------------------------------------------");
        } finally {
            fmf.close();
        }
    }

    /**
     * Checks the cache first and asks the manifest only on a miss, caching only positive answers.
     * An absent parent is therefore looked up in the manifest again for every child that refers to
     * it.
     */
    private boolean parentExists(FileManifest fmf, FileId parentFileId) throws IOException {
        boolean contains = this.parentIdCache.contains(parentFileId);
        if (!contains) {
            contains = fmf.contains(parentFileId);
            if (contains) this.parentIdCache.add(parentFileId);
        }
        return contains;
    }

    /**
     * Counters updated by execute and logMissingParents and logged once when execute finishes.
     */
    public static class Stats {
        private long numComputers;
        private long numWithMissingParents;
        private long numExceptions;

        public String toString() {
            return "numComputers=" + this.numComputers + ", numWithMissingParents=" + this.numWithMissingParents
                    + ", numExceptions=" + this.numExceptions;
        }
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.out.println("Usage: java " + ManifestChecker.class.getName() + " <mountPointDirectory> <numToCheck> <logLevel>");
            System.exit(0);
        }
        Level lvl = Level.parse(args[2]);
        Format42.start(lvl);
        File guidFile = null;
        // An optional fourth argument names a guid file that limits which computers are checked;
        // it is used only when LangUtils.hasValue accepts it.
        if (args.length > 3) {
            String name = args[3];
            if (LangUtils.hasValue(name)) guidFile = new File(name);
        }
        File mountPointDir = new File(args[0]);
        int numToCheck = Integer.parseInt(args[1]);
        new ManifestChecker(numToCheck).execute(mountPointDir, guidFile);
    }
}
