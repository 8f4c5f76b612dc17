/*
 * Downloads upgrade patches, checks each file's digest and hands verified files to the rest of the
 * upgrade flow, with work done on an AWorker thread. Which constructor built the object decides
 * the mode, because doWork branches on whether a handler is set. In the handler form,
 * start(Collection, ILocation) queues a list of CPC patches that are fetched into upgradeDir and
 * reported through IDownloadHandler. In the injected form, downloadPatch(...) checks disk space,
 * raises alerts and records one PatchFile. The worker then downloads it to a temporary file,
 * verifies it, moves it into place and passes it to PatchManager. If that run succeeds, a delayed
 * shutdown is scheduled. Failures are recorded as UpgradeFailure codes in the repository and as
 * history warnings.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.PatchFile;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.UIController;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.BinaryByteUnit;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.DownloadUtility;
import com.renrilin.time.ISleepService;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class DownloadManager extends AWorker {

    /**
     * Every message from this logger carries the "UPGRADE:: " prefix.
     */
    private static final Logger log = LoggerFactory.getLogger(DownloadManager.class, "UPGRADE:: ");
    /**
     * Lower bound for the space check: isOutOfSpace asks for the larger of this and the caller's
     * figure, so a request of 500 MB is checked as 1000 MB, while 2000 MB stays 2000 MB.
     */
    public static final int MIN_REQUIRED_DISK_SPACE_IN_MB = 1000;
    private static final String NAME = "DownloadManager";
    private static final String TMP = ".tmp";
    /**
     * With retry on, confirmFileHash checks the hash up to 7 times and sleeps 5000 ms after each
     * failure, so a file that never matches costs about 35 seconds of waiting.
     */
    private static final int MD5_VERIFICATION_MAX_ATTEMPTS = 7;
    private static final long MD5_VERIFICATION_SLEEP_MS = 5000;
    /**
     * 600000 ms, which shutdownSystem logs as 600 seconds before it stops the service itself.
     */
    private static final long SLEEP_DURATION_PRIOR_TO_SHUTDOWN = /* 10 minutes */10 * 60 * 1000L;

    /**
     * Digest length in bytes that isHashCorrect treats as SHA-1, alongside 16 for MD5 and 32 for
     * SHA-256.
     */
    private static final int SHA1_LENGTH = 20;

    private final PatchManager patchManager;
    private final IdentityInfo identityInfo;
    private final IServiceModel model;
    private final IServiceConfig config;
    private final DownloadUtility downloadUtility;
    private final ISleepService sleepService;
    private final AgentFileUtilityService fileUtilityService;
    private final UpgradeStateRepository repository;
    private final ThreadUtils threadUtils;
    private final AgentPaths agentPaths;
    /**
     * The single patch set by downloadPatch(...) and read by doWork and toString; downloadPatch
     * can replace it while the worker runs, so doWork copies it into a local first.
     */
    private PatchFile patchFile;
    /**
     * Started when a hash first matches and handed to PatchManager.run, so that run can measure
     * time since the file was validated.
     */
    private final Stopwatch timeSizeFileValidation = Stopwatch.createUnstarted();

    /**
     * True only after filesDownloaded; it is reset to false when a new single-patch request
     * arrives and when a download fails, and the handler form never changes it.
     */
    private boolean lastDownloadResult = false;

    /**
     * Told when every patch file given to {@link #start(Collection, ILocation)} has been downloaded and verified.
     */
    public interface IDownloadHandler {
        void filesDownloaded();
    }

    /**
     * Non-null only in the handler form; doWork uses it to choose between the list path and the
     * single-patch path.
     */
    private final IDownloadHandler handler;
    private final File upgradeDir;
    /**
     * Replaced, never changed in place, by start(Collection, ILocation); downloadPatches reads the
     * reference under the lock and iterates its own snapshot.
     */
    private List<CPCVersionResponseMessage2.PatchFile> patchFiles = new ArrayList<>();
    /**
     * Supplies host and port for patch URLs that have no scheme; null leaves such URLs as they
     * are.
     */
    private ILocation cpcLocation;

    /**
     * The service's form: downloads the patches CPC offers into the upgrade folder and tells the handler.
     */
    public DownloadManager(IDownloadHandler handler, File upgradeDir) {
        super("DwldMgr");
        this.handler = handler;
        this.upgradeDir = upgradeDir;
        // This form only uses handler, upgradeDir, fileUtilityService and cpcLocation; the code
        // paths that need the other collaborators run only when handler is null.
        this.patchManager = null;
        this.identityInfo = null;
        this.model = null;
        this.config = null;
        this.downloadUtility = null;
        this.sleepService = null;
        this.fileUtilityService = new AgentFileUtilityService();
        this.repository = null;
        this.threadUtils = null;
        this.agentPaths = null;
    }

    /**
     * Download the given patches on the worker thread, replacing any download in progress.
     */
    public synchronized void start(Collection<CPCVersionResponseMessage2.PatchFile> patches, ILocation cpc) {
        // Copies the collection, so changes the caller makes later do not reach a download in
        // progress.
        this.patchFiles = new ArrayList<>(patches);
        this.cpcLocation = cpc;
        start(true);
    }

    public boolean getLastDownloadResult() {
        return lastDownloadResult;
    }

    @Inject
    public DownloadManager(PatchManager patchManager, IdentityInfo identityInfo, IServiceModel model, IServiceConfig config, AgentFileUtilityService fileUtilityService,
                           DownloadUtility downloadUtility, ISleepService sleepService, UpgradeStateRepository repository, ThreadUtils threadUtils, AgentPaths agentPaths) {
        // The injected form takes the single-patch path in doWork and uses agentPaths for every
        // folder instead of upgradeDir.
        super("DwldMgr");
        this.handler = null;
        this.upgradeDir = null;
        this.patchManager = patchManager;
        this.identityInfo = identityInfo;
        this.model = model;
        this.config = config;
        this.downloadUtility = downloadUtility;
        this.sleepService = sleepService;
        this.agentPaths = agentPaths;
        this.fileUtilityService = fileUtilityService;
        this.repository = repository;
        this.threadUtils = threadUtils;
    }

    /**
     * Starts or wakes the worker for one patch; versionId must be positive and downloadUrl and
     * digest non-null, otherwise Preconditions throws before anything changes. A
     * requiredDiskSpaceInMegabytes of zero or less skips the space check.
     */
    public synchronized void downloadPatch(long versionId, String downloadUrl, byte[] digest, String authorityAddress, int requiredDiskSpaceInMegabytes) {
        Preconditions.checkArgument(versionId > 0);
        Preconditions.checkNotNull(downloadUrl);
        Preconditions.checkNotNull(digest);
        // The folder must exist before the space check, because the usable space is asked of that
        // folder.
        agentPaths.ensureDirectory(agentPaths.getUpgradeDirectory());
        // On too little space, isOutOfSpace has already logged and recorded
        // DF_INSUFFICIENT_DISK_SPACE, so the call returns without alerts and without starting the
        // worker.
        if (isOutOfSpace(versionId, requiredDiskSpaceInMegabytes)) {
            return;
        }
        // Shows the downloading alert and clears an earlier failure alert, then saves the model
        // before observers are told.
        model.getAlerts().addReplace(new DownloadingPatchAlert());
        model.getAlerts().remove(PatchFailedAlert.GUID);
        model.save();
        model.getAlerts().notifyObservers();

        HistoryLogger.info("VersionAuthorityResponseMessage.upgradesAvailable", authorityAddress);

        // The last argument to PatchFile is passed as false here.
        this.patchFile = new PatchFile(versionId, downloadUrl, digest, false);
        lastDownloadResult = false;
        // A stopped worker is started; a running one is only woken, so it picks up the new
        // patchFile on its next pass.
        if (this.isStopped()) {
            this.start();
        } else {
            log.debug("DownloadManager already running, wakeup...");
            this.wakeup();
        }
    }

    /**
     * Returns true when the upgrade folder has less usable space than required, and records
     * DF_INSUFFICIENT_DISK_SPACE in that case.
     */
    private boolean isOutOfSpace(long versionId, long minimumSpaceInMB) {
        if (minimumSpaceInMB <= 0) {
            log.info("Upgrade to version {} has the space requirement disabled, check is skipped.", Long.toString(versionId));
            return false;
        }
        var requiredDiskSpaceInMB = Math.max(minimumSpaceInMB, MIN_REQUIRED_DISK_SPACE_IN_MB);
        // The megabyte figure is converted to bytes with BinaryByteUnit before it is compared with
        // the usable space.
        var requiredSpace = BinaryByteUnit.MEGABYTE.asBytes(requiredDiskSpaceInMB).longValue();
        var usableSpace = getUsableSpace();
        var outOfSpace = usableSpace < requiredSpace;
        if (outOfSpace) {
            var required = Formatter.getFileSizeString(requiredSpace);
            var usable = Formatter.getFileSizeString(usableSpace);
            log.warn("Upgrade to version {} failed due to insufficient disk space (Required: {}, Available: {}).", Long.toString(versionId), required, usable);
            HistoryLogger.warning("DownloadManager.error.insufficientDiskSpace", Long.toString(versionId), required, usable);
            repository.setFailure(UpgradeFailure.DF_INSUFFICIENT_DISK_SPACE);
        }
        return outOfSpace;
    }

    /**
     * Returns Long.MAX_VALUE on an IOException, so an unknown amount of free space always passes
     * the check.
     */
    private long getUsableSpace() {
        try {
            return fileUtilityService.getUsableSpace(agentPaths.getUpgradeDirectory());
        } catch (IOException e) {
            log.warn("Unable to determine usable space for the upgrade directory, assume enough space. If there isn't enough space then it will fail later.", e);
            return Long.MAX_VALUE;
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        log.debug("DownloadManager stopped.");
    }

    /**
     * Remove any upgrade files that are newer than this version of the system.
     */
    public synchronized void removeUpgrades(long currentVersion) {
        // Grab all upgrade files
        final var arr = fileUtilityService.listFiles(upgradeDir != null ? upgradeDir : agentPaths.getUpgradeDirectory().toFile(), null);
        if (arr == null) {
            log.debug("SKIP removing newer upgrades, no files returned.");
            return;
        }

        Arrays.stream(arr)
                // Only files matter
                .filter(File::isFile)

                // Find files that need to be removed
                .filter(f -> PatchListBuilder.getVersionNumber(f.getName()) > currentVersion)

                // Delete files from the file system
                .forEach(fileUtilityService::deleteAll);
    }

    /**
     * With a handler, the whole CPC list is handled in downloadPatches. Otherwise the one
     * patchFile is downloaded, and on success it goes to filesDownloaded before the worker stops.
     * On failure, downloadFailed raises the failure alert and stops the worker.
     */
    protected void doWork() {
        log.debug("DownloadManager started.");
        if (handler != null) {
            downloadPatches();
            return;
        }
        var havePatchesToApply = false;

        var patchFile = this.patchFile;

        if (downloadPatch(patchFile)) {
            havePatchesToApply = true;
        }

        if (!havePatchesToApply) {
            downloadFailed();
        } else {
            // Builds the URL again only to get the file name, which matches the name downloadPatch
            // used because both take it from getDownloadUrl.
            URL url = getDownloadUrl(patchFile);
            String filename = getFilename(Objects.requireNonNull(url));
            filesDownloaded(filename);

            stop();
        }
    }

    /**
     * Returning false stops the worker; in the single-patch form downloadFailed also shows the
     * failure alert and stops it.
     */
    protected boolean handleException(Throwable e) {
        log.warn("Unexpected Exception running download manager", e);
        if (handler != null) {
            stop();
            return false;
        }
        downloadFailed();
        return false; // stop forever
    }

    /**
     * Calls download for every patch, even after one fails, because &= does not short-circuit.
     * When all succeed, which includes an empty list, the handler is told. When any fails, only a
     * retry warning is logged. If the worker stops mid-loop, the method returns without calling
     * stop or the handler.
     */
    private void downloadPatches() {
        List<CPCVersionResponseMessage2.PatchFile> patches;
        synchronized (this) {
            patches = this.patchFiles;
        }
        boolean all = true;
        for (var patch : patches) {
            // Checked before each patch, so a stop takes effect between files and not during a
            // transfer.
            if (!isRunning()) {
                return;
            }
            all &= download(patch);
        }
        // The worker is stopped before the handler runs, so the handler can start a new download.
        stop();
        if (all) {
            handler.filesDownloaded();
        } else {
            HistoryLogger.warning("DownloadManager.error.retry");
        }
    }

    /**
     * @return true when the verified patch file is in the upgrade folder; a URL without a scheme is fetched
     * from the CPC location over http
     */
    boolean download(CPCVersionResponseMessage2.PatchFile patch) {
        String url = patch.getUrl();
        if (!url.contains("://") && cpcLocation != null) {
            url = "http://" + cpcLocation.getFullAddress() + (url.startsWith("/") ? "" : "/") + url;
        }
        // Takes the text after the last slash and drops any query, so ".../7.jar?x=1" gives
        // "7.jar".
        String name = url.substring(url.lastIndexOf('/') + 1).replaceFirst("\\?.*", "");
        // A name PatchListBuilder reads as version zero or less is replaced by the patch version
        // plus ".jar", so the file can still be found by version later.
        if (PatchListBuilder.getVersionNumber(name) <= 0) {
            name = patch.getVersion() + ".jar";
        }
        File target = new File(upgradeDir, name);
        File tmp = new File(upgradeDir, name + TMP);
        // Unlike the single-patch path, this path only checks MD5.
        MD5Value expected = new MD5Value(patch.getMd5Bytes());
        try {
            // An existing target with the expected MD5 is kept and counts as downloaded without
            // any network call.
            if (target.exists() && expected.equals(fileUtilityService.generateFileChecksum(target))) {
                log.info("Patch already downloaded, {}", target);
                return true;
            }
            fileUtilityService.mkdirs(upgradeDir);
            log.info("Downloading patch {} from {} to {}", patch, url, tmp);
            try (var in = URI.create(url).toURL().openStream()) {
                // The download goes to name + ".tmp" first, so the target name only ever holds a
                // file that passed the MD5 check.
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (!expected.equals(fileUtilityService.generateFileChecksum(tmp))) {
                fileUtilityService.deleteAll(tmp);
                log.warn("Patch checksum mismatch, {} from {}", patch, url);
                HistoryLogger.warning("DownloadManager.error.verification", patch.toString());
                return false;
            }
            // The move happens only after verification; a mismatched temp file is deleted instead.
            fileUtilityService.move(tmp.toPath(), target.toPath());
            HistoryLogger.info("DownloadManager.complete", patch.toString());
            return true;
        } catch (Exception e) {
            log.warn("Unable to download patch {} from {}", patch, url, e);
            HistoryLogger.warning("DownloadManager.error.connectionLost", patch.toString());
            return false;
        }
    }

    /**
     * Returns true when a verified file sits at its final name in the upgrade folder. Each failure
     * branch records an UpgradeFailure code, except a null URL, where getDownloadUrl has already
     * recorded DF_MALFORMED_URL.
     */
    private boolean downloadPatch(PatchFile patchFile) {
        try {
            // Removes any "upgrade.tmp" left by an earlier run; the finally block does the same,
            // so no temp file survives this method.
            deleteTempFile();

            URL url = getDownloadUrl(patchFile);
            if (url == null) {
                return false;
            }

            // The name comes from the URL path, so the query with the appended guid is not part of
            // it.
            String filename = getFilename(url);
            File finalOutputFile = agentPaths.getUpgradeDirectory().resolve(filename).toFile();
            if (fileUtilityService.exists(finalOutputFile.toPath())) {
                // A file already in place is checked once, without retry.
                boolean validFileHash = confirmFileHash(finalOutputFile, patchFile.getMd5Bytes(), false);
                // The alert blocks for the configured upgrade delay, so the hash is checked a
                // second time after it to catch a file that changed meanwhile.
                if (validFileHash && isDesktopConnected()) {
                    // show the applying patch alert while a desktop is connected, then check the file again
                    showDesktopApplyingPatchAlert();

                    validFileHash = confirmFileHash(finalOutputFile, patchFile.getMd5Bytes(), false);
                }

                if (validFileHash) {
                    // The file already exists so we don't download it again.
                    log.info("Valid patch file already exists...skipping download - file={}", finalOutputFile);
                    return true;
                } else {
                    log.info("File checksum failed for already existing downloaded patch...deleting - file={}",
                            finalOutputFile);
                    // If a bad existing file cannot be deleted, the method stops rather than
                    // download over it, and records DF_UPGRADE_ALREADY_EXISTS_MD5_MISMATCH.
                    boolean deleted = fileUtilityService.deleteAll(finalOutputFile);
                    if (!deleted) {
                        log.warn("Failed to delete {} after failed file checksum when file already exists, not continuing",
                                finalOutputFile);
                        repository.setFailure(UpgradeFailure.DF_UPGRADE_ALREADY_EXISTS_MD5_MISMATCH);
                        return false;
                    }
                }
            }

            // Times the download and verification; finalize logs the elapsed time.
            Stopwatch sw = Stopwatch.createStarted();

            // The temp name is fixed, so every single-patch download shares the same file, which
            // deleteTempFile also uses.
            Path tmpFile = agentPaths.getUpgradeDirectory().resolve("upgrade" + DownloadManager.TMP);

            log.info("Downloading patch from {} to {}", url, tmpFile);
            if (!download(url, tmpFile, patchFile)) {
                return false;
            }

            // Runs before verification; when no desktop is connected it returns at once.
            showDesktopApplyingPatchAlert();

            // Verification uses retry, so a newly written file gets up to seven checks before it
            // counts as mismatched.
            if (confirmFileHash(tmpFile.toFile(), patchFile.getMd5Bytes(), true)) {
                return finalize(tmpFile, finalOutputFile.toPath(), patchFile, sw);
            } else {
                boolean deleted = fileUtilityService.deleteAll(tmpFile.toFile());
                if (!deleted) {
                    log.warn("Failed to delete {} after failed file checksum following download", tmpFile);
                }
                HistoryLogger.warning("DownloadManager.error.verification", ver(patchFile));
                repository.setFailure(UpgradeFailure.DF_MD5_MISMATCH);
                return false;
            }
        } catch (Exception e) {
            log.warn("Unknown exception downloading patches! {} {}", patchFile, e);
            // Any exception not caught further down ends here as DF_UNKNOWN_FAILURE.
            repository.setFailure(UpgradeFailure.DF_UNKNOWN_FAILURE);
            return false;
        } finally {
            deleteTempFile();
        }
    }

    /**
     * if a desktop is connected, show the "applying patch" alert for the configured upgrade delay,
     * then remove it again
     */
    private void showDesktopApplyingPatchAlert() {
        if (!isDesktopConnected()) {
            // no desktop is connected; nothing to do
            log.debug("SKIP showing desktop applying patch alert. No desktop connected.");
            return;
        }
        var alerts = model.getAlerts();
        alerts.addReplace(new ApplyingPatchAlert());
        alerts.notifyObservers();
        // The wait comes from the configured servicePeer.upgradeDelay and blocks the calling
        // worker thread for that many milliseconds.
        var waitInMillis = config.getConfig().servicePeer.upgradeDelay.getValue();
        threadUtils.sleep(waitInMillis);
        alerts.remove(ApplyingPatchAlert.GUID);
        alerts.notifyObservers();
    }

    private URL getDownloadUrl(PatchFile patch) {
        var baseUrl = patch.getUrl();
        try {
            // Append the guid to the url
            if (Objects.requireNonNull(baseUrl).contains("?")) {
                baseUrl = baseUrl + "&guid=" + identityInfo.getGuid();
            } else {
                baseUrl = baseUrl + "?guid=" + identityInfo.getGuid();
            }
            return URI.create(baseUrl).toURL();
        } catch (Exception e) {
            //this is assumed that the URL was malformed rather than failed to connect, which may be temporary
            log.warn("Malformed patch url={}", baseUrl, e);

            HistoryLogger.warning("DownloadManager.error.invalidUrl", ver(patch), baseUrl);
            repository.setFailure(UpgradeFailure.DF_MALFORMED_URL);
            return null;
        }
    }

    /**
     * Returns false and records DF_DOWNLOAD on any exception from DownloadUtility, which writes to
     * the temp file.
     */
    private boolean download(URL url, Path tmpFile, PatchFile patchFile) {
        try {
            downloadUtility.download(url, tmpFile.toFile(), null);
            return true;
        } catch (Exception e) {
            log.warn("Unable to download patch from {} to {}", url, tmpFile, e);
            HistoryLogger.warning("DownloadManager.error.connectionLost", ver(patchFile));
            repository.setFailure(UpgradeFailure.DF_DOWNLOAD);
            return false;
        }
    }

    /**
     * Moves the verified temp file to its final name. This is an overload of Object.finalize
     * because of its parameters, not an override. A failed move records DF_FAILED_TO_FINALIZE.
     */
    public boolean finalize(Path tmpFile, Path finalOutputFile, PatchFile patchFile, Stopwatch sw) {
        try {
            fileUtilityService.move(tmpFile, finalOutputFile);
            HistoryLogger.info("DownloadManager.complete", ver(patchFile));
            log.info("Download finished and MD5 checksum matches, continuing with patch; duration={}", sw.elapsed());
            return true;
        } catch (Exception e) {
            log.warn("Unable to move temp file from {} to {}", tmpFile, finalOutputFile, e);
            repository.setFailure(UpgradeFailure.DF_FAILED_TO_FINALIZE);
            return false;
        }
    }

    /**
     * Any failure is only logged, because this also runs in the finally block and must not hide
     * the result of the download.
     */
    private void deleteTempFile() {
        try {
            Path tempFile = agentPaths.getUpgradeDirectory().resolve("upgrade".concat(DownloadManager.TMP));
            if (fileUtilityService.exists(tempFile) && !fileUtilityService.deleteAll(tempFile.toFile())) {
                log.warn("Failed to delete file {}", tempFile);
            }
        } catch (Exception e) {
            log.warn("Exception trying to delete existing upgrade file.", e);
        }
    }

    private String ver(PatchFile patchFile) {
        return Long.toString(patchFile.getVersion());
    }

    /**
     * @return filename, extracted from the url
     */
    private String getFilename(URL url) {
        // For a path of "/patches/5.jar" this returns "5.jar"; a path ending in a slash gives an
        // empty name.
        String file = url.getPath();
        return file.substring(file.lastIndexOf('/') + 1);
    }

    /**
     * @return true if the hash has matched, false otherwise
     */
    private boolean confirmFileHash(final File file, final byte[] hashBytes, boolean retry) {
        // Returns true on the first match. After all failed attempts it returns false without
        // setting a failure code, so the caller can record DF_MD5_MISMATCH. An error while reading
        // the file records DF_UNKNOWN_FAILURE instead.
        try {
            int maxAttempts = 1;
            if (retry) {
                maxAttempts = MD5_VERIFICATION_MAX_ATTEMPTS;
            }
            for (int attemptCount = 1; attemptCount <= maxAttempts; attemptCount++) {
                if (isHashCorrect(file, hashBytes)) {
                    timeSizeFileValidation.reset(); //just in case, although it shouldn't already be running
                    timeSizeFileValidation.start();
                    return true;
                } else {
                    log.warn("Hash confirmation FAILED! file.length={}, file={}, attempt={}/{}",
                            file.length(), file, attemptCount, maxAttempts);
                    sleepService.sleep(MD5_VERIFICATION_SLEEP_MS);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Reached when the digest length matches no known algorithm.
            log.warn("Hash from authority is invalid; length={}", patchFile.getMd5Bytes().length);
            repository.setFailure(UpgradeFailure.DF_INVALID_PROVIDED_MD5);
            return false;
        } catch (Exception e) {
            log.warn("Problem checking file checksum! - file={}", file, e);
            repository.setFailure(UpgradeFailure.DF_UNKNOWN_FAILURE);
        }

        return false;
    }

    /**
     * The expected digest's length chooses the algorithm: 16 bytes for MD5, 20 for SHA-1 (compared
     * as a hex string from HexFormat), and 32 for SHA-256. Any other length throws
     * NoSuchAlgorithmException.
     */
    private boolean isHashCorrect(File file, byte[] expectedHashBytes) throws IOException, NoSuchAlgorithmException {
        if (expectedHashBytes.length == 16) {
            MD5Value actual = fileUtilityService.generateFileChecksum(file);
            MD5Value expected = new MD5Value(expectedHashBytes);
            return Objects.equals(actual, expected);
        } else if (expectedHashBytes.length == SHA1_LENGTH) {
            String actual = fileUtilityService.generateSHA1Checksum(file);
            String expected = HexFormat.of().formatHex(expectedHashBytes);
            return Objects.equals(actual, expected);
        } else if (expectedHashBytes.length == 32) {
            SHA256Value actual = fileUtilityService.generateSha256Checksum(file);
            SHA256Value expected = new SHA256Value(expectedHashBytes);
            return Objects.equals(actual, expected);
        }

        throw new NoSuchAlgorithmException();
    }

    /**
     * Clears the downloading and failure alerts, saving and notifying only if one was present,
     * then hands the file name and validation stopwatch to PatchManager.run. A true result
     * schedules the shutdown.
     */
    private void filesDownloaded(final String patchName) {
        // notify all files downloaded
        lastDownloadResult = true;
        boolean removed = model.getAlerts().remove(DownloadingPatchAlert.GUID);
        boolean removedFail = model.getAlerts().remove(PatchFailedAlert.GUID);
        if (removed || removedFail) {
            model.save();
            model.getAlerts().notifyObservers();
        }
        if (patchManager.run(patchName, timeSizeFileValidation)) {
            // Shutdown the system.
            shutdownSystem();
        }
    }

    /**
     * Mirrors filesDownloaded: replaces the downloading alert with PatchFailedAlert, saves,
     * notifies, logs a retry warning and stops the worker.
     */
    private void downloadFailed() {
        // notify no files downloaded
        lastDownloadResult = false;
        model.getAlerts().remove(DownloadingPatchAlert.GUID);
        model.getAlerts().addReplace(new PatchFailedAlert());
        model.save();
        model.getAlerts().notifyObservers();
        HistoryLogger.warning("DownloadManager.error.retry");
        stop();
    }

    /**
     * Waits on this object's monitor for up to timeoutMillis and throws DebugRuntimeException if
     * the worker still reports running. Because wait can return early, the check runs after the
     * wait.
     */
    synchronized void waitUntilStopped(final long timeoutMillis) throws InterruptedException {
        final var sw = Stopwatch.createStarted();
        this.wait(timeoutMillis);
        if (isRunning()) {
            throw new DebugRuntimeException("Failed to wait until stopped, did we wait long enough?" + " timeoutMillis={}, waited={}",
                    timeoutMillis, sw.elapsed());
        }
    }

    /**
     * Returns at once. The stop runs in a task on CompletableFuture's default executor after the
     * ten-minute sleep, unless CPService has already stopped when this is called.
     */
    public void shutdownSystem() {
        if (CPService.hasStopped()) {
            log.info("SHUTDOWN:: The service has already been shutdown.");
            return;
        }
        // Wait 10 minutes then force the service to shutdown.
        CompletableFuture.runAsync(() -> {
            var delayBeforeShutdown = SLEEP_DURATION_PRIOR_TO_SHUTDOWN;
            log.info("SHUTDOWN:: Waiting {} seconds for upgrade script to shutdown service...", delayBeforeShutdown / 1000);
            sleepService.sleep(delayBeforeShutdown);
            log.info("SHUTDOWN:: The upgrade script didn't stop us, so let's proactively shutdown.");
            CPService.stop();
            log.info("SHUTDOWN:: Stopping to run a patch.");
        });

    }

    /**
     * Looks up UIController and asks whether "CPD" is connected; a missing controller or any
     * exception counts as not connected.
     */
    private boolean isDesktopConnected() {
        try {
            var uiController = DependencyInjectionBridge.getDependency(UIController.class);
            return uiController != null && uiController.isConnected("CPD");
        } catch (Exception e) {
            // whatever the cause of the exception, we can consider desktop not connected
            log.trace("Unable to determine if desktop is connected", e);
            return false;
        }
    }

    @Override
    public String toString() {
        // Shows upgradeDir in the handler form and the agentPaths folder in the injected form.
        return DownloadManager.class.getSimpleName() + "[" + "patchDir = " + (upgradeDir != null ? upgradeDir : agentPaths.getUpgradeDirectory()) + ", patchFile = " + patchFile + "]";
    }
}
