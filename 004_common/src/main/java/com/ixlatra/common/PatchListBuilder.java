/*
 * Collects upgrade patch files from per-OS folders under a base directory and answers which
 * patches lie between two versions. init scans each supported OS code's upgrade folder and reads
 * each file name's leading number as its version. Each file becomes a PatchFile with download URL,
 * MD5 and size, kept in that OS's PatchCache sorted newest first. getPatchFiles picks the versions
 * above the older one and up to the newer one, oldest first. The OS map is shared state guarded by
 * the synchronized methods; without init getPatchFiles finds no cache, and a second init needs
 * clear first.
 */
package com.ixlatra.common;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchListBuilder {

    private static final Logger log = Logger.getLogger(PatchListBuilder.class.getName());
    /**
     * Name of the subfolder inside each OS folder that holds the patch files.
     */
    private static final String UPGRADE_FOLDER = "upgrade";

    // ///////////////////////////////
    // instance variables
    //

    private File baseDir; // holds the per-OS upgrade folders

    private String baseUrl; // URL prefix for the patch file downloads

    // map from osCode --> PatchCache
    private final Map<String, PatchCache> osMap;

    // ///////////////////////////////////
    // constructor
    //

    public PatchListBuilder(File baseDir, String baseUrl) {
        // assert the base dir is a directory
        if (baseDir.exists() && baseDir.isDirectory()) {
            this.baseDir = baseDir;
            this.baseUrl = baseUrl;
        } else {
            // A missing or non-directory base fails construction at once, before the map is
            // created.
            throw new RuntimeException("Base dir does not exist or is not a directory! - baseDir=" + baseDir);
        }
        osMap = new HashMap<String, PatchCache>();

    }

    // ///////////////////////////////////
    // public methods
    //

    public synchronized void clear() {
        osMap.clear();
    }

    public static String getOS(String osName) {
        if (!LangUtils.hasValue(osName)) {
            // Maps an OS name to a folder code by prefix, e.g. Windows 10 gives win and FreeBSD
            // gives unsupported. Input without a value is unsupported too.
            return PatchOsCode.UNSUPPORTED;
        }

        if (osName.startsWith("Mac OS")) {
            return PatchOsCode.MAC;
        }
        if (osName.startsWith("Windows")) {
            return PatchOsCode.WINDOWS;
        }
        if (osName.startsWith("Linux")) {
            return PatchOsCode.LINUX;
        }
        if (osName.startsWith("SunOS")) {
            return PatchOsCode.SOLARIS;
        }
        return PatchOsCode.UNSUPPORTED;
    }

    public synchronized void init() {
        // Each call scans one OS folder. A second init without clear throws RuntimeException at
        // the first OS, because its cache already exists.
        initPatchDirectory(PatchOsCode.WINDOWS);
        initPatchDirectory(PatchOsCode.MAC);
        initPatchDirectory(PatchOsCode.LINUX);
        initPatchDirectory(PatchOsCode.SOLARIS);
    }

    private void initPatchDirectory(String osCode) {
        // assert valid base dir
        if (baseDir == null || !baseDir.exists() || !baseDir.canRead() || !baseDir.isDirectory()) {
            // An unusable base directory only logs a warning and leaves this OS without a cache,
            // so getPatchFiles later warns and returns an empty list for it.
            final DebugException e = new DebugException("Unable to find a valid upgrade directory. dir=" + baseDir,
                    new Object[] {
                            "Is the config/property set?",
                            "Does it exist?",
                            "Is it a directory?",
                            "Do we have read permissions?"
                    }
                );
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return;
        }

        // assert upgrade path is not already added to osMap
        if (osMap.containsKey(osCode)) {
            throw new RuntimeException("OS patch entry already exists! osCode=" + osCode);
        }
        addPatches(osCode, UPGRADE_FOLDER);

        log.info("PatchListBuilder: DONE - osMap=" + osMap);
    }

    private void addPatches(String osCode, String folderName) {
        final String osFolderName = osCode + "/" + folderName;
        // The path is baseDir/osCode/upgrade, e.g. baseDir/win/upgrade, and the folder is created
        // when missing.
        final String patchFolderName = baseDir.getAbsolutePath() + "/" + osFolderName;
        final File patchFolder = new File(patchFolderName);
        if (!patchFolder.exists()) {
            boolean result = FileUtility.mkdirs(patchFolder);
            if (!result) {
                throw new RuntimeException("Unable to create the upgrade folder! osCode=" + osCode + ", folder=" + patchFolder);
            }
        }
        // Checked again after creation, in case the path exists but is not a directory.
        if (!patchFolder.exists() || !patchFolder.isDirectory()) {
            throw new RuntimeException("Unable to find a valid upgrade folder! osCode=" + osCode + ", folder=" + patchFolder);
        }

        // Update the Patch Cache for this OS
        PatchCache patchCache = osMap.get(osCode);
        if (patchCache == null) {
            patchCache = new PatchCache();
            // The cache is registered before the file scan, so an OS with an empty folder still
            // has a cache and getPatchFiles returns an empty list without a warning.
            osMap.put(osCode, patchCache);
        }

        // For each patch file in this upgrade folder
        final File[] files = patchFolder.listFiles();
        if (files == null || files.length < 1) {
            return;
        }

        long patchVersion;
        final long latestVersion = CPVersion.getVersion();
        for (final File file : files) {
            try {
                patchVersion = getVersionNumber(file.getName());
                // Skips names that do not start with a positive number, and patches newer than
                // this build's version from CPVersion.getVersion.
                if (patchVersion <= 0 || patchVersion > latestVersion) {
                    continue;
                }

                // Calculate the MD5 hash value for the file
                final MD5Value md5 = FileUtility.generateFileChecksum(file);
                // The URL mirrors the folder layout under baseUrl, e.g. baseUrl followed by
                // /win/upgrade/1200.jar.
                final String url = baseUrl + "/" + osFolderName + "/" + file.getName();
                final PatchFile patchFile = new PatchFile(
                        patchVersion,
                        url,
                        md5.array(),
                        file.length()
                    );
                // Two files with the same version, such as 1200.jar and 1200.zip, share one key,
                // so the one listFiles returns later replaces the other.
                patchCache.addPatchFile(patchFile);
                log.info("UPGRADE ADDED from " + osFolderName + ";  version=" + CPVersion.asString(patchVersion) + ", md5=" + md5);
            } catch (Exception e) {
                // A failure on one file, such as a checksum error, is logged and the scan moves on
                // to the next file.
                log.log(Level.WARNING, "Exception loading patch file - file=" + file + ", " + e, e);
            }
        }
    }

    // The version number is the file name up to the first dot; 0 if it is not a number
    public static long getVersionNumber(String filename) {
        // Examples: 1200.jar and 1200 both give 1200; readme.txt and .hidden give 0; -5.jar gives
        // -5, which addPatches then skips as not positive.
        String versionString = filename;
        int dotIndex = filename.indexOf(".");
        if (dotIndex >= 0) {
            versionString = filename.substring(0, dotIndex);
        }
        try {
            return Long.parseLong(versionString);
        } catch (NumberFormatException e) {
            return (long) 0;
        }
    }

    /**
     * Returns a bogus PatchFile. Creates an empty file in the upgrade directory if it does not exist yet.
     */
    public PatchFile getBogusPatchFile(String osCode, long version) {
        // Builds a PatchFile for the version with size zero and MD5Value.NULL bytes, pointing at
        // <version>.bogus in that OS's upgrade folder. The result is not added to any cache.
        final String osFolderName = osCode + "/" + UPGRADE_FOLDER;
        final String patchFileName = osFolderName + "/" + version + ".bogus";
        final String url = baseUrl + "/" + patchFileName;

        final File file = new File(baseDir.getAbsolutePath() + "/" + patchFileName);
        if (!file.exists()) {
            try {
                // createNewFile throws IOException if the upgrade folder does not exist; that is
                // only logged and the PatchFile is still returned. On a later scan this file
                // parses as that version and is cached like any other patch if the version is not
                // above the current one.
                file.createNewFile();
            } catch (IOException e) {
                DebugException d = new DebugException("Exception creating bogus patch file: " + file + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }
        final PatchFile patchFile = new PatchFile(
                version,
                url,
                MD5Value.NULL.array(),
                (long)0
            );
        return patchFile;
    }

    public synchronized List getPatchFiles(String osCode, long olderVersion, long newerVersion) {
        final PatchCache cache = osMap.get(osCode);
        if (cache != null) {
            // Returns the versions v with olderVersion < v <= newerVersion, oldest first.
            return cache.getPatchFiles(olderVersion, newerVersion);
        }

        final String msg = "NO patch cache for osCode=" + osCode + ", osMap=" + osMap;
        log.log(Level.WARNING, msg, new DebugException(msg));
        // An unknown or unscanned OS code logs a warning and gets a new empty list rather than
        // null.
        return new ArrayList(0);
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass()));
        buffer.append("@").append(this.hashCode());
        buffer.append("[ ");

        buffer.append("baseDir = ").append(baseDir);
        buffer.append(", baseUrl = ").append(baseUrl);

        buffer.append(", osMap = ").append(osMap);

        buffer.append(" ]");
        return buffer.toString();
    }

    // ////////////////////////////////////
    // private methods
    //

    private static class PatchComparator implements Comparator<Long> {
        @Override
        public int compare(Long o1, Long o2) {
            // Reverses the natural order so the TreeMap iterates from the highest version down.
            return o2.compareTo(o1);
        }
    }

    // /////////////////////////////////
    // nested class
    //

    private class PatchCache {

        // contains PatchFile values, sorted by version from HIGH to LOW
        private final TreeMap<Long, PatchFile> patches = new TreeMap<Long, PatchFile>(new PatchComparator());

        public void addPatchFile(PatchFile patchFile) {
            final Long key = new Long(patchFile.getVersion());
            // A second patch with the same version replaces the first.
            patches.put(key, patchFile);
        }

        public List getPatchFiles(long olderVersion, long newerVersion) {
            // With the descending comparator, subMap(newer, older) runs from newer inclusive down
            // to older exclusive. Example: versions 100, 200, 300 and 400 with old 100 and new 300
            // give 300, 200, reversed to 200, 300. Equal versions give an empty list, and a newer
            // below the older makes subMap throw IllegalArgumentException.
            final Map<Long, PatchFile> subMap = patches.subMap(new Long(newerVersion), new Long(olderVersion));
            final List<PatchFile> patchFiles = new ArrayList<PatchFile>(subMap.values());
            Collections.reverse(patchFiles); // want the LOW to HIGH version order
            if (log.isLoggable(Level.FINE)) {
                log.fine("getPatchFiles: old=" + olderVersion + ", new=" + newerVersion + ", patchFiles=" + patchFiles);
            }
            return patchFiles;
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder("\nPatchCache:\n");
            // Lists patches highest version first, one line each with the version, URL, size and
            // MD5 in hex.
            for (PatchFile patchFile : patches.values()) {
                b.append(CPVersion.asString(patchFile.getVersion())).append(", ");
                b.append(patchFile.getUrl()).append(", ");
                b.append(patchFile.getSize()).append(", ");
                b.append(ByteArray.asHex(patchFile.getMd5Bytes())).append("\n");
            }
            return b.toString();
        }

    }

    // ///////////////////////////////////
    // NESTED TYPES
    //

    public interface PatchOsCode {
        /**
         * Each code except unsupported is also a folder name under the base directory scanned by
         * init.
         */
        String WINDOWS = "win";
        String MAC = "mac";
        String LINUX = "linux";
        String SOLARIS = "solaris";
        String UNSUPPORTED = "unsupported"; // for OSes we don't support (e.g. BSD)
    }

}
