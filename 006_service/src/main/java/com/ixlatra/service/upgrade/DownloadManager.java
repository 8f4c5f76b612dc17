package com.ixlatra.service.upgrade;

import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.messaging.ILocation;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads the patch files CPC offers into the upgrade folder, checks each against its MD5 and
 * tells the handler once all of them are there. A URL without a scheme is fetched from the CPC
 * location over http.
 */
public class DownloadManager extends AWorker {

    private static final Logger log = Logger.getLogger(DownloadManager.class.getName());
    private static final String NAME = DownloadManager.class.getSimpleName();
    private static final String TMP = ".tmp";

    /**
     * Told when every patch file has been downloaded and verified.
     */
    public interface IDownloadHandler {
        public void filesDownloaded();
    }

    private final IDownloadHandler handler;
    private final File upgradeDir;

    private List<PatchFile> patchFiles = new ArrayList<PatchFile>();
    private ILocation cpcLocation;

    public DownloadManager(IDownloadHandler handler, File upgradeDir) {
        super(NAME);
        this.handler = handler;
        this.upgradeDir = upgradeDir;
    }

    /**
     * Download the given patches on the worker thread, replacing any download in progress.
     */
    public synchronized void start(Collection<PatchFile> patches, ILocation cpc) {
        this.patchFiles = new ArrayList<PatchFile>(patches);
        this.cpcLocation = cpc;
        start(true);
    }

    @Override
    protected void doWork() throws Throwable {
        List<PatchFile> patches;
        synchronized (this) {
            patches = this.patchFiles;
        }
        boolean all = true;
        for (PatchFile patch : patches) {
            if (!isRunning()) {
                return;
            }
            all &= download(patch);
        }
        stop();
        if (all) {
            handler.filesDownloaded();
        } else {
            HistoryLogger.warning(NAME + ".error.retry");
        }
    }

    @Override
    protected boolean handleException(Throwable e) {
        log.log(Level.WARNING, "Unexpected exception downloading patches, " + e, e);
        stop();
        return false;
    }

    /**
     * @return true when the verified patch file is in the upgrade folder
     */
    boolean download(PatchFile patch) {
        String url = patch.getUrl();
        if (url.indexOf("://") < 0 && cpcLocation != null) {
            url = "http://" + cpcLocation.getFullAddress() + (url.startsWith("/") ? "" : "/") + url;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (PatchListBuilder.getVersionNumber(name) <= 0) {
            name = patch.getVersion() + ".jar";
        }
        File target = new File(upgradeDir, name);
        MD5Value expected = new MD5Value(patch.getMd5Bytes());
        try {
            if (target.exists() && expected.equals(FileUtility.generateFileChecksum(target))) {
                log.info("Patch already downloaded, " + target);
                return true;
            }
            FileUtility.mkdirs(upgradeDir);
            File tmp = new File(upgradeDir, name + TMP);
            log.info("Downloading patch " + patch + " from " + url + " to " + tmp);
            InputStream in = new URL(url).openStream();
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!expected.equals(FileUtility.generateFileChecksum(tmp))) {
                FileUtility.deleteAll(tmp);
                log.warning("Patch checksum mismatch, " + patch + " from " + url);
                HistoryLogger.warning(NAME + ".error.verification", patch.toString());
                return false;
            }
            FileUtility.deleteAll(target);
            if (!tmp.renameTo(target)) {
                throw new IOException("Unable to rename " + tmp + " to " + target);
            }
            HistoryLogger.info(NAME + ".complete", patch.toString());
            return true;
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to download patch " + patch + " from " + url + ", " + e, e);
            HistoryLogger.warning(NAME + ".error.connectionLost", patch.toString());
            return false;
        }
    }

    /**
     * Remove any upgrade files that are newer than this version of the system.
     */
    public synchronized void removeUpgrades(long currentVersion) {
        File[] files = upgradeDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && PatchListBuilder.getVersionNumber(file.getName()) > currentVersion) {
                log.info("Removing failed upgrade " + file);
                FileUtility.deleteAll(file);
            }
        }
    }

    @Override
    public String toString() {
        return NAME + "[upgradeDir=" + upgradeDir + ", patchFiles=" + patchFiles + "]";
    }
}
