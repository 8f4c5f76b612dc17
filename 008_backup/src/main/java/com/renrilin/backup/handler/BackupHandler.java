/*
 * Backs up one file version as a list of deduplicated blocks and restores a stored version to
 * disk, either locally or by sending its blocks to a remote peer. On save, executeSave picks a
 * path by file kind: directories get only a checksum, symlinks store their link text as one block,
 * and regular files stream through a DeltaBlockOutputStream that calls back into handleNewBlock or
 * handleExistingBlock. New blocks are handed to the backup queue, and processBackupDataTask
 * compresses, encrypts and stores a queued block. On restore, initRestoreFile must run before
 * restoreBackupData, which decrypts, inflates and writes each block and, once the expected count
 * is reached, runs preRestore, applyMetadata and postRestore. The single context field holds the
 * analyze context during a save and the receive context during a restore.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.context.AnalyzeContext;
import com.renrilin.backup.handler.context.Context;
import com.renrilin.backup.handler.context.RestoreReceiveContext;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.FileAttributes;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.Utf8;

import gnu.trove.TLongArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Serves both as the save and restore handler and as the delta stream's callback target, so
 * handleNewBlock and handleExistingBlock run while streamFile is feeding data.
 */
public class BackupHandler implements IBackupHandler, IDeltaBlockStreamHandler {
	private static final Logger log = Logger.getLogger(BackupHandler.class.getName());

	/**
	 * Written into every VersionData this handler builds; on a later save, previous block numbers
	 * are reused only when the stored handler id equals this value.
	 */
	public static final short DEFAULT_HANDLER_ID = 4;
	// for large files, use a larger block size
	private static final long LARGE_FILE_SIZE = 10485760L;
	/**
	 * Pattern for the timestamp prefix that injectTimestamp adds when a job restores all versions.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
	/**
	 * Restore progress is logged each time this many bytes (1,048,576) have been written since the
	 * last progress line.
	 */
	private static final long PROGRESS_COUNT = 1048576L;

	/**
	 * Null until init; getManifest and executeSave treat a null env as a closed handler.
	 */
	protected BackupHandlerEnv env;
	/**
	 * Its check() is how a stop request interrupts save or restore between chunks and blocks; save
	 * paths cast it to BackupQueue.SaveControl to record read, compress and encrypt durations.
	 */
	protected Control control;
	protected SecureFileVersion secureFileVersion;
	private FileVersion fileVersion;
	/**
	 * Holds an AnalyzeContext during a save and a RestoreReceiveContext during a restore; the
	 * typed getters cast it, so calling the getter for the wrong phase throws ClassCastException.
	 */
	protected Context context;
	/**
	 * Set from the configuration at the start of executeSave and read later by
	 * processBackupDataTask for the blocks that save produced.
	 */
	private boolean compressionEnabled;
	private boolean encryptionEnabled;
	/**
	 * Created only when a regular file is saved; close() closes it when present.
	 */
	private DeltaBlockOutputStream deltaBlockStream;
	/**
	 * Created fresh in initRestoreFile and fed only when the restore job asks for validation.
	 */
	private MD5 restoreMd5;
	/**
	 * Decoded metadata applied after the data is written; stays null when there is none or
	 * decoding fails.
	 */
	private AMetadata restoreMetadata;
	private final Stopwatch stopwatch = new Stopwatch();
	/**
	 * The restore finishes when numBlocksTransferred reaches numBlocksToRestore; progressCount
	 * resets to zero after each progress log line.
	 */
	private int numBlocksToRestore;
	private int numBlocksTransferred;
	private long bytesRestored;
	private long progressCount;

	@Override
	public short getHandlerId() {
		return DEFAULT_HANDLER_ID;
	}

	@Override
	public void init(BackupHandlerEnv env, Control control, SecureFileVersion secureFileVersion)
			throws IOException {
		this.control = control;
		// The check runs before env is assigned, so if it throws the handler stays without an env
		// and later calls fail as closed.
		this.control.check();
		this.env = env;
		this.secureFileVersion = secureFileVersion;
	}

	@Override
	public SecureFileVersion getSecureFileVersion() {
		return secureFileVersion;
	}

	@Override
	public FileVersion getFileVersion() {
		return fileVersion;
	}

	@Override
	public void close() {
		// Both restore paths also call close in their finally blocks, so this must tolerate a
		// stream that was never created.
		if (deltaBlockStream != null) {
			deltaBlockStream.close();
		}
	}

	private final Manifest getManifest() throws BackupHandlerClosedException {
		// Every manifest access goes through here so a handler without env fails with
		// BackupHandlerClosedException rather than a NullPointerException.
		if (env == null) {
			throw new BackupHandlerClosedException();
		}
		return env.manifest;
	}

	/**
	 * AUTOMATIC turns compression off for a near backup entity and on otherwise; OFF disables it
	 * and every other setting enables it.
	 */
	private boolean isCompressionEnabled(BackupConfig config) {
		Compression compression = config.compression.get();
		boolean enabled;
		if (Compression.AUTOMATIC.equals(compression)) {
			boolean near = env.backupEntity.isNear();
			enabled = !near;
		} else if (Compression.OFF.equals(compression)) {
			enabled = false;
		} else {
			enabled = true;
		}

		return enabled;
	}

	//////// Start saving

	/** {@inheritDoc} */
	public VersionData executeSave(IDeltaBlocksContext context) throws CryptoException, IOException,
			MessageException {
		// A directory yields an empty block list plus a checksum of the file; a symlink yields at
		// most one block holding its link text; a regular file is split into blocks by the delta
		// stream. For all but resource files, metadata is then saved as its own block, and its
		// block number, or -1 when none, goes into the version data.
		if (env == null) {
			throw new QueueNotRunningException("Env is NULL");
		}

		BackupConfig config = env.backupEntity.getBackupManager().getConfig();
		// These flags are stored in fields because processBackupDataTask reads them later for each
		// block this save produces.
		compressionEnabled = isCompressionEnabled(config);
		encryptionEnabled = config.encryptionEnabled.getValue().booleanValue();
		DeltaBlockResult deltaBlockResult = null;
		// The delta context's data is expected to be the FileTodo for this file; the cast fails
		// otherwise.
		FileTodo fileTodo = (FileTodo) context.getData();
		VersionData lastVersionData = null;
		BackupFile backupFile = secureFileVersion.getBackupFile().toBackupFile(
				env.getCipher128());
		File sourceFile = getSourceFile(backupFile);

		if (backupFile.isDirectory()) {
			deltaBlockResult = new DeltaBlockResult(new TLongArrayList(),
					FileUtility.generateFileChecksum(sourceFile));
		} else if (backupFile.isSymlink()) {
			TLongArrayList blocks = new TLongArrayList();
			// When readlink gives no text, the block list stays empty and the checksum falls back
			// to one computed over the file.
			BlockNumChecksumPair pair = saveSymlink(fileTodo, sourceFile);
			MD5Value checksum = null;
			if (pair != null) {
				blocks.add(pair.blockNumber);
				checksum = pair.strongChecksum;
			} else { // no link contents, checksum the file itself
				checksum = FileUtility.generateFileChecksum(sourceFile);
			}
			deltaBlockResult = new DeltaBlockResult(blocks, checksum);
		} else {
			// setAnalyzeContext has to come first because getAnalyzeContext only casts the shared
			// context field.
			setAnalyzeContext(sourceFile);
			AnalyzeContext analyzeContext = getAnalyzeContext();
			analyzeContext.init();
			Stopwatch st = new Stopwatch();
			if (finer()) {
				log.finer(msg("Start building block todo list."));
			}

			FileManifest fmf = getManifest().getFileManifest();
			FileHistory fileHistory = fmf.getFileHistory(backupFile.getFileId());
			fileHistory.setControl(env.backupQueue.getThrottlerInstance());
			lastVersionData = fileHistory.getLastVersionData();
			// -1 stands for no previous version.
			short handlerId = lastVersionData != null ? lastVersionData.getHandlerId() : -1;
			long[] latestBlockList = null;
			// Previous block numbers are reused only when there is no prior version or it was
			// built by this same handler id; a version from another handler starts from an empty
			// existing-block list.
			if (handlerId == -1 || handlerId == getHandlerId()) {
				latestBlockList = fileHistory.getLatestBlockList();
			} else {
				if (finer()) {
					log.finer(msg("Different handler...do not use existing block nums - handlerId="
							+ handlerId));
				}
			}
			// no last version for this file, look up its history under the legacy file id
			if (lastVersionData == null) {
				// Any failure in the legacy lookup is logged and ignored, so the save goes on with
				// whatever block list it already had.
				try {
					FileId legacyFileId = FileId.getFileIdLegacy(backupFile.getSourcePath());
					FileManifest.FileManifestEntry legacyEntry = fmf.getEntry(legacyFileId);
					if (legacyEntry != null) {
						FileHistory legacyFileHistory = fmf.getFileHistory(legacyEntry
								.getFileHistoryPointer());
						latestBlockList = legacyFileHistory.getLatestBlockList();
						log.fine(msg("Found legacy file history for " + backupFile));
					}
				} catch (Throwable e) {
					DebugException d = new DebugException(
							msg("Exception getting legacy blocks, IGNORING! " + backupFile
									+ ", " + e), e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
			}
			// An empty array keeps ExistingBlocks and the cache loader working when no prior
			// blocks were found.
			if (latestBlockList == null) {
				latestBlockList = new long[0];
			}
			// The existing blocks are indexed with the minimum block size and the configured
			// number of block sizes, and the same list is loaded into the manifest's lookup cache
			// so matches can be found by checksum.
			ExistingBlocks existingBlocks = new ExistingBlocks(latestBlockList,
					getMinimumBlockSize(), (env.backupEntity.getBackupManager()
							.getConfig().numberOfBlockSizes.getValue()).intValue());
			BlockLookupCache cache = getManifest().getBlockLookupCache();
			cache.loadExistingBlocks(latestBlockList, existingBlocks);

			DataDeDuplication dataDeDuplication = config.dataDeDuplication.get();
			// lastVersionData == null marks the file as new, which under the default deduplication
			// setting turns rolling off for a near entity.
			boolean rollingEnabled = isRollingEnabled(dataDeDuplication, lastVersionData == null);
			// Passing this as the handler makes the stream call handleNewBlock or
			// handleExistingBlock for each block it emits, using the block size from getBlockSize.
			deltaBlockStream = new DeltaBlockOutputStream(cache, getBlockSize(), this, context,
					existingBlocks, rollingEnabled, env.deltaBuffer);
			streamFile(analyzeContext.getDataFile(), deltaBlockStream);
			// finish() supplies the ordered block numbers and the whole-file checksum that
			// buildVersionData records.
			deltaBlockResult = deltaBlockStream.finish();
			deltaBlockStream.close();
			if (finer()) {
				log.finer(msg("Done processing blocks. time(ms)=" + st.stop() + ", #blocks="
						+ deltaBlockResult.getBlockNumbers().size()));
			}
		}

		BlockNumChecksumPair metaDataResult = null;
		// Resource files get no metadata block of their own.
		if (!backupFile.isResourceFile()) {
			metaDataResult = saveMetadata(fileTodo, sourceFile);
		}

		long metadataBlockNumber = metaDataResult != null ? metaDataResult.blockNumber : -1L;
		VersionData versionData = buildVersionData(getManifest(), deltaBlockResult,
				metadataBlockNumber);
		return versionData;
	}

	/**
	 * MINIMAL disables rolling matching and FULL enables it; any other setting enables it except
	 * for a new file on a near entity.
	 */
	private boolean isRollingEnabled(DataDeDuplication dataDeDuplication, boolean newFile) {
		if (DataDeDuplication.MINIMAL.equals(dataDeDuplication)) {
			return false;
		} else if (DataDeDuplication.FULL.equals(dataDeDuplication)) {
			return true;
		} else {
			if (newFile && env.backupEntity.isNear()) {
				return false;
			}
			return true;
		}
	}

	/**
	 * The version's source length is passed to BackupFile.getSourceFile; on Windows a
	 * VolumeShadowFile is swapped for its shadow-copy file so reads come from the snapshot.
	 */
	private File getSourceFile(BackupFile backupFile) {
		File sourceFile = backupFile.getSourceFile(secureFileVersion.getVersion()
				.getSourceLength());
		// on Windows, read from the volume shadow copy file
		if (SystemProperties.isOs(Os.Windows)
				&& (sourceFile instanceof VolumeShadowFile)) {
			sourceFile = ((VolumeShadowFile) sourceFile).getVssFile();
		}
		return sourceFile;
	}

	/**
	 * Reads through the shared env.readBuffer and writes each chunk into the delta stream. Read
	 * time runs from just after the previous write to the end of the read, so delta processing is
	 * not counted as read time. A null buffer is taken as a closed handler and nothing is
	 * streamed.
	 */
	private final void streamFile(File file, DeltaBlockOutputStream deltaBlockStream)
			throws IOException {
		byte[] buf = env.readBuffer;
		if (buf != null) {
			FileInputStream io = null;
			try {
				Control control = this.control;
				Duration readDuration = ((BackupQueue.SaveControl) control).getReadDuration();
				io = new FileInputStream(file);
				int bytesRead = 0;
				long start = System.currentTimeMillis();
				// control.check() runs on every chunk, so a stop request ends the read within one
				// buffer.
				while ((bytesRead = io.read(buf)) > -1) {
					readDuration.addTimeAndBytes(System.currentTimeMillis() - start,
							bytesRead);
					control.check();
					deltaBlockStream.write(buf, 0, bytesRead);
					start = System.currentTimeMillis();
				}
			} finally {
				IOUtil.close(io);
			}
			if (finer()) {
				log.finer("*** NOT ENOUGH DATA COUNT: " + deltaBlockStream.notEnoughDataCount);
				log.finer("*** COMPACT COUNT: " + deltaBlockStream.compactCount);
			}
		} else {
			log.fine(msg("Backup handler closed when attempting to stream file=" + file));
		}
	}

	/**
	 * A null result from MetadataServices means no metadata block is written and executeSave
	 * records -1.
	 */
	private final BlockNumChecksumPair saveMetadata(FileTodo fileTodo, File sourceFile)
			throws IOException, CryptoException {
		byte[] bytes = MetadataServices.getInstance().getMetadataBytes(sourceFile);
		if (bytes != null) {
			return saveSpecialData(fileTodo, bytes);
		} else {
			log.finer(msg("No metadata bytes for " + sourceFile));
			return null;
		}
	}

	private final BlockNumChecksumPair saveSymlink(FileTodo fileTodo, File sourceFile)
			throws IOException, CryptoException {
		String linkContents = PosixFileCommands.readlink(sourceFile);
		if (linkContents != null) {
			// The link target text is stored as UTF-8 bytes in one special block.
			byte[] bytes = Utf8.getBytes(linkContents);
			return saveSpecialData(fileTodo, bytes);
		} else {
			log.finer(msg("No symlink contents for " + sourceFile));
			return null;
		}
	}

	/**
	 * Stores a small byte array as one block, reusing an identical block when possible. The cheap
	 * weak checksum is tested first, then getMatchingBlock compares the strong checksum and
	 * length. A hit returns the existing number; otherwise the bytes become a new queued block and
	 * are added to the cache so the same bytes saved again later can match it.
	 */
	private final BlockNumChecksumPair saveSpecialData(FileTodo fileTodo, byte[] data)
			throws IOException, CryptoException {
		int sourceLen = data.length;
		int weakChecksum = RollingChecksum.calculate(data);
		MD5Value strongChecksum = new MD5Value(MD5.generateChecksum(data));
		long blockNumber = -1L;
		BlockLookupCache blockCache = getManifest().getBlockLookupCache();
		if (blockCache.containsWeak(weakChecksum)) {
			blockNumber = blockCache.getMatchingBlock(weakChecksum, strongChecksum, sourceLen);
		}
		if (blockNumber > -1L) {
			log.finer("saveBlock: Found existing block: " + blockNumber);
			return new BlockNumChecksumPair(blockNumber, strongChecksum, true);
		} else {
			ByteBuffer bytes = ByteBuffer.wrap(data);
			int sourceLength = bytes.remaining();
			SourceBlock block = new SourceBlock(sourceLength, weakChecksum, strongChecksum);
			// true marks special data, which processBackupDataTask always compresses when
			// compression is on.
			blockNumber = addNewBlock(fileTodo, bytes, block, true);
			blockCache.addToCache(blockNumber, sourceLength, weakChecksum, strongChecksum);
			return new BlockNumChecksumPair(block.getBlockNumber(), strongChecksum, false);
		}
	}

	/**
	 * Writes the file checksum into the version, then asks the file history for a new VersionData
	 * tying the version to this handler id, the metadata block number and the ordered block list.
	 */
	private final VersionData buildVersionData(Manifest manifest, DeltaBlockResult deltaBlockResult,
			long metadataBlockNumber) throws IOException {
		Version version = secureFileVersion.getVersion();
		version.setSourceChecksum(deltaBlockResult.getSourceFileChecksum());
		TLongArrayList blockTodoList = deltaBlockResult.getBlockNumbers();
		BackupFile backupFile = secureFileVersion.getBackupFile().toBackupFile(
				env.getCipher128());
		FileHistory fileHistory = manifest.getFileManifest().getFileHistory(
				backupFile.getFileId());
		VersionData versionData = fileHistory.newVersionData(version, getHandlerId(),
				metadataBlockNumber, blockTodoList.toNativeArray());

		if (finer()) {
			log.finer(msg("** Done building version data. " + versionData));
		}

		return versionData;
	}

	/////// Start Restore

	public void initRestoreFile(FileVersion fileVersion, RestoreJob job, int numBlocksToRestore,
			RestoreMetadata restoreMetadata) throws IOException {
		// Records the expected block count, decodes metadata, chooses the output path and creates
		// the receive context; restoreBackupData relies on the counters and context set here.
		this.fileVersion = fileVersion;
		this.numBlocksToRestore = numBlocksToRestore;

		this.restoreMd5 = new MD5();
		setRestoreMetadata(restoreMetadata);

		BackupFile backupFile = fileVersion.getBackupFile();
		String restorePath = job.getRestorePath();
		String outputPath = null;
		// With no restore path the file returns to its source path; otherwise it goes under the
		// restore path at a path relative to the job's top-level selections.
		if (restorePath == null) {
			outputPath = backupFile.getSourcePath();
		} else {
			String relativePath = getRelativePath(backupFile, job);
			outputPath = restorePath + "/" + relativePath;
		}

		// When restoring all versions, regular files get a timestamp prefix so several versions of
		// one file do not land on the same name.
		if (job.isAllVersions() && backupFile.isFile()) {
			outputPath = injectTimestamp(new File(outputPath), secureFileVersion.getTimestamp());
		}

		File outputFile = getRestoreOutputFile(fileVersion, outputPath, job);
		// Only directories are created at this point.
		if (backupFile.isDirectory()) {
			outputFile.mkdir();
		}

		// The receive context replaces any analyze context in the shared field before init() runs
		// on it.
		setRestoreReceiveContext(fileVersion, outputFile, job);
		getRestoreReceiveContext().init();
	}

	/**
	 * With duplicate top-level paths the full source path is kept. Otherwise the first top-level
	 * path containing this file has its compare path replaced in the source path by its own name,
	 * plus a slash for a directory, rooting the tree at the selected folder. An exact match stops
	 * the search, and that file, like one under no top-level path, is restored by its bare name.
	 */
	private final String getRelativePath(BackupFile backupFile, RestoreJob job) throws IOException {
		boolean duplicates = job.hasDuplicateTopLevelPaths();
		if (duplicates) {
			return backupFile.getSourcePath();
		} else {
			Collection<Path> paths = job.getAllTopLevelPaths();
			for (Path otherPath : paths) {
				Path thisPath = backupFile.getPath();
				// we have exact path..do not look for any others.
				if (otherPath.equals(thisPath)) {
					break;
				} else if (otherPath.contains(thisPath)) {
					String otherComparePath = otherPath.getComparePath();
					String otherName = getRelativeRestoreName(otherPath.getName())
							+ (otherPath.isDirectory() ? "/" : "");
					// quote and Matcher.quoteReplacement make pattern and replacement literal, so
					// characters such as $, brackets or backslash in paths are not read as regex
					// syntax.
					String result = backupFile.getSourcePath().replaceFirst(quote(otherComparePath),
							Matcher.quoteReplacement(otherName));
					return result;
				}
			}

			return getRelativeRestoreName(backupFile.getName());
		}
	}

	/** Replace string with a regex fixed literal for it */
	private static String quote(String str) {
		return "\\Q" + str + "\\E";
	}

	/**
	 * A Windows drive root name is made non-absolute so it can become a folder under the restore
	 * path; other names pass through unchanged.
	 */
	private static final String getRelativeRestoreName(String name) {
		return Path.isWindowsRoot(name) ? FileUtility.nonAbsolute(name) : name;
	}

	@Override
	public File getRestoreOutputFile() {
		// Returns null while no context is set.
		RestoreReceiveContext restoreContext = getRestoreReceiveContext();
		return restoreContext != null ? restoreContext.getOutputFile() : null;
	}

	/**
	 * Reads the backing array from the position for the remaining bytes, so the buffer must be
	 * array-backed; the position is not moved, so the later channel write still sees all the data.
	 */
	private final void updateRestoreMd5(ByteBuffer data) {
		restoreMd5.update(data.array(), data.position(), data.remaining());
	}

	/**
	 * Meaningful only when the job validates, since the digest is fed only then.
	 */
	public final MD5Value getRestoreChecksum() {
		MD5Value result = new MD5Value(restoreMd5.getValue());
		return result;
	}

	/**
	 * Looks up the block list by timestamp, initialises the output and restores each block in
	 * order. The loop returns as soon as restoreBackupData yields a result, which happens after
	 * the last block or on a failure. A zero-block version still calls restoreBackupData(null) so
	 * the file is finished and metadata applied. The handler is closed on every exit.
	 */
	@Override
	public RestoreResult executeLocalRestore(RestoreJob job) {
		if (finer()) {
			log.finer(msg("Restoring: " + secureFileVersion));
		}
		RestoreResult result = null;
		String sourcePath = null;
		try {
			FileVersion fileVersion = secureFileVersion.toFileVersion(env.getCipher128());
			BackupFile backupFile = fileVersion.getBackupFile();
			sourcePath = backupFile.getSourcePath();
			FileHistory fileHistory = getManifest().getFileManifest().getFileHistory(
					backupFile.getFileId());
			long[] blockList = fileHistory.getBlockList(secureFileVersion.getTimestamp());
			// A null block list ends this file with a failed result of unknown cause instead of an
			// exception.
			if (blockList == null) {
				log.warning(msg("BAD block list, skipping local restore for file!"));
				result = new RestoreResult(false, backupFile.getSourcePath());
				result.setProblemUnknown();
				return result;
			}
			RestoreMetadata rm = getRestoreMetadata(fileHistory);
			initRestoreFile(fileVersion, job, blockList.length, rm);

			if (blockList.length > 0) {
				for (long blockNumber : blockList) {
					control.check();
					BackupData backupData = getManifest().getBackupData(blockNumber);
					// A missing or removed block aborts the file with BlockNotFoundException,
					// which the generic catch turns into a failed result.
					if (backupData == null || backupData.isRemoved()) {
						throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber="
								+ blockNumber));
					}
					result = restoreBackupData(backupData);
					env.restoreQueue.trackRestoreData(backupData);
					if (result != null) {
						return result;
					}
				}
			} else {
				if (finer()) {
					log.finer(env.backupEntity.getIdPair() + ": No blocks.  Finish restore for "
							+ backupFile.getSourcePath());
				}
				result = restoreBackupData(null);
			}
		} catch (QueueNotRunningException e) {
			log.fine(msg("Local restore stopped"));
		} catch (Exception e) {
			String msg = msg("Exception restoring! - " + secureFileVersion);
			log.log(Level.SEVERE, msg, new DebugException(msg, e));
			// If initRestoreFile did not get far enough to set a restore context, the source path
			// is reported instead of the output path.
			RestoreReceiveContext restoreContext = getRestoreReceiveContext();
			result = new RestoreResult(false, restoreContext != null ? restoreContext
					.getOutputFile().getPath() : sourcePath);
			result.setProblemUnknown();
		} finally {
			close();
		}
		return result;
	}

	/**
	 * Turns one stored block back into source bytes and writes them to the channel, returning the
	 * byte count. The block type says whether it is compressed or encrypted and with which cipher;
	 * type -1 is treated as compressed and encrypted with the 128-bit cipher. Decryption comes
	 * before inflation, the reverse of the order in processBackupDataTask.
	 */
	private final int restoreData(BackupData backupData, FileChannel channel) throws CryptoException,
			IOException {
		if (channel != null) {
			byte type = backupData.getType();
			boolean compressed;
			boolean encrypted;
			Blowfish448 cipher;
			if (type == -1) {
				log.finer(msg("Unknown handler id, must use 128 bit cipher for "
						+ backupData));
				compressed = true;
				encrypted = true;
				cipher = env.getCipher128();
			} else {
				compressed = BlockType.isCompressSet(type);
				encrypted = BlockType.isEncryptionEnabled(type);
				if (BlockType.isBlowfish448(type)) {
					cipher = env.getCipher448();
				} else {
					cipher = env.getCipher128();
				}
			}
			ByteBuffer data = backupData.getDataBuffer();
			boolean retry = false;
			do {
				retry = false;
				try {
					if (encrypted) {
						data = decrypt(cipher, data);
					}
					if (compressed) {
						data = uncompress(data);
					}
				} catch (BlowfishCBCWithPadding.InvalidPaddingException e) {
					if (encrypted && cipher.is448()) {
						log.fine(msg("InvalidPaddingException! Trying 128 bit cipher for "
								+ backupData + ", " + e));
						retry = true;
						cipher = env.getCipher128();
					} else {
						throw (e);
					}
				} catch (CompressionIOException e) {
					if (encrypted && cipher.is448()) {
						log.fine(msg("CompressionIOException! Trying 128 bit cipher for "
								+ backupData + ", " + e));
						retry = true;
						cipher = env.getCipher128();
					} else {
						// For type -1 the block may never have been compressed, so decrypted bytes
						// that already match the source checksum are written as they are.
						if (type == -1) {
							/// could be compressed or not!
							MD5Value strong = new MD5Value(MD5.generateChecksum(data));
							if (backupData.getSourceStrongChecksum().equals(strong)) {
								log.fine(msg("CompressionIOException! Matches without inflating! "
										+ backupData + ", " + e));
							} else {
								throw (e);
							}
						} else {
							throw (e);
						}
					}
				}
			} while (retry);
			// The job may be null, in which case no validation digest is kept.
			RestoreJob restoreJob = getRestoreReceiveContext().getRestoreJob();
			if (restoreJob != null) {
				if (restoreJob.isValidate()) {
					updateRestoreMd5(data);
				}
			}
			int numBytes = 0;
			// The returned count is what restoreBackupData adds to bytesRestored and
			// progressCount.
			numBytes = channel.write(data);
			return numBytes;
		} else {
			throw new IOException("File channel is null! " + this);
		}
	}

	/**
	 * Runs once after the last block: a failed preRestore result stops here; otherwise the receive
	 * context finishes the file, metadata is applied and postRestore relocks the owner and sets
	 * ownership.
	 */
	private final RestoreResult finishRestore(RestoreReceiveContext restoreContext) {
		RestoreResult result = preRestore(restoreContext);
		if (!result.isOk()) {
			return result;
		}
		restoreContext.finishRestore(result);
		boolean metadataApplied = applyMetadata(restoreContext);
		postRestore(restoreContext, metadataApplied);
		return result;
	}

	/**
	 * For a Windows named stream restored on Windows or a Mac resource fork restored on Mac, the
	 * owning file is made writable first, and the context remembers whether it was locked so
	 * postRestore can lock it again.
	 */
	protected RestoreResult preRestore(RestoreReceiveContext ctx) {
		File outputFile = ctx.getOutputFile();
		RestoreResult result = new RestoreResult(outputFile.getAbsolutePath());
		if (outputFile instanceof NamedStreamFile) {
			if (SystemProperties.isOs(Os.Windows)) {
				File actualFile = ((ResourceFile) outputFile).getActualFile();
				boolean readOnly = FileAttributes.setReadOnly(actualFile, false);
				if (readOnly) {
					ctx.setParentLocked(true);
				}
			}
		} else if (outputFile instanceof ResourceForkFile) {
			boolean mac = SystemProperties.isOs(Os.Macintosh);
			if (mac) {
				File actualFile = ((ResourceFile) outputFile).getActualFile();
				boolean readOnly = FileManager.getInstance().setLocked(actualFile, false);
				if (readOnly) {
					ctx.setParentLocked(true);
				}
			}
		}
		return result;
	}

	protected boolean applyMetadata(RestoreReceiveContext ctx) {
		boolean applied = false;
		File outputFile = ctx.getOutputFile();
		// Symlinks and resource files skip the timestamp; others get a positive source
		// last-modified time, and a failure to set it is logged only for non-directories.
		if (!secureFileVersion.isSymlink() && !secureFileVersion.isResourceFile()) {
			// only apply ts if not resource file
			long lastMod = secureFileVersion.getVersion().getSourceLastModified();
			// skip an unset lastMod
			if (lastMod > 0) {
				if (!outputFile.setLastModified(lastMod)) {
					if (!ctx.getFileVersion().isDirectory()) {
						log
								.warning(msg("Failed to restore last mod - outputFile="
										+ outputFile + ", lastMod=" + new Date(lastMod)));
					}
				}
			}
		}

		// When restoring elsewhere, the directory that is the restore path itself is skipped but
		// counted as applied, which also skips the ownership change in postRestore. Any exception
		// is logged and leaves applied false.
		if (restoreMetadata != null) {
			IMetadataHandler handler = MetadataServices.getInstance().getHandler();
			if (handler != null) {
				try {
					String restorePath = ctx.getRestoreJob().getRestorePath();
					boolean originalLocation = restorePath == null;
					// skip applying metadata to the restore path folder itself
					if (!originalLocation
							&& ctx.getFileVersion().isDirectory()
							&& (restorePath == null || outputFile.equals(new File(restorePath)
									.getAbsoluteFile()))) {
						log.fine("Skip applying metadata for restore path file " + restorePath);
						applied = true;
					} else {
						byte fileType = ctx.getFileVersion().getBackupFile().getFileType();
						applied = handler.applyMetadata(outputFile, fileType, restoreMetadata,
								originalLocation);
					}
				} catch (Exception e) {
					String msg = msg("Failed to apply metadata=" + restoreMetadata + ", " + e);
					log.log(Level.WARNING, msg, new DebugException(msg, e));
				}
			} else {
				log.warning(msg("Failed to get a metadata handler!"));
			}
		}
		return applied;
	}

	/**
	 * Undoes preRestore's unlock for named streams and resource forks. For a resource file of file
	 * type 3 whose output is neither kind, the resource data is added to an AppleDouble file built
	 * from the data file, the separate output is deleted and the AppleDouble file becomes the
	 * target. Ownership is then set unless metadata was applied, the OS is Windows or the file
	 * type is 3.
	 */
	protected void postRestore(RestoreReceiveContext ctx, boolean metadataApplied) {
		File outputFile = ctx.getOutputFile();
		if (outputFile instanceof NamedStreamFile) {
			if (SystemProperties.isOs(Os.Windows)) {
				if (ctx.isParentLocked()) {
					File actualFile = ((ResourceFile) outputFile).getActualFile();
					FileAttributes.setReadOnly(actualFile, true);
				}
			}
		} else if (outputFile instanceof ResourceForkFile) {
			if (SystemProperties.isOs(Os.Macintosh)) {
				if (ctx.isParentLocked()) {
					File actualFile = ((ResourceFile) outputFile).getActualFile();
					FileManager.getInstance().setLocked(actualFile, true);
				}
			}
		} else if (fileVersion.isResourceFile() && fileVersion.getBackupFile().getFileType() == 3) {
			// append the resource data to the AppleDouble file
			File dataFile = ResourceForkFile.getActualFileFromSafeOutputFile(outputFile);
			if (dataFile != null) {
				try {
					// If the merge throws, a warning is logged and the separate output file is
					// kept.
					File dotFile = AppleDouble.addResouceData(dataFile, outputFile);
					outputFile.delete();
					outputFile = dotFile;
					metadataApplied = false;
				} catch (Throwable e) {
					DebugException d = new DebugException(
							"Exception append resource data to the AppleDouble file for "
									+ outputFile + ", " + e, e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
			}
		}
		// if metadata was applied, assume chown succeeded
		// on windows, we don't support posix file ownership
		// Don't do chown on RF3 (mac apple double file)
		if (!metadataApplied && !SystemProperties.isOs(Os.Windows)) {
			if (this.fileVersion.getBackupFile().getFileType() != 3) {
				long osUid = ctx.getRestoreJob().getOsUid();
				if (osUid > -1) {
					long osGid = ctx.getRestoreJob().getOsGid();
					// A gid of -1 falls back to the uid, e.g. uid 501 with no gid gives owner and
					// group 501/501.
					if (osGid == -1) {
						osGid = osUid;
					}
					if (finer()) {
						log.finer(msg("Changing owner/group to: " + osUid + "/" + osGid + " for "
								+ outputFile));
					}
					// lchown changes a symlink itself rather than its target.
					PosixFileCommands.lchown(outputFile, osUid, osGid);
				}
			}
		}
	}

	/**
	 * Sends a FileRestoreStartedMessage with the block count and metadata, then one
	 * RestoreBackupDataMessage per block in order; directories send only the start message.
	 * Authorization is checked before starting and before each block, and the handler is closed on
	 * every exit.
	 */
	@Override
	public void executeRemoteRestore() throws IOException, MessageException {
		try {
			if (env.backupEntity.isAuthorized()) {
				FileHistory fileHistory = getManifest().getFileManifest().getFileHistory(
						secureFileVersion.getFileId());
				long[] blockList = fileHistory.getBlockList(secureFileVersion.getTimestamp());
				if (blockList == null) {
					log.warning(msg("BAD block list, skipping remote restore for file!"));
					return;
				}

				RestoreMetadata rm = getRestoreMetadata(fileHistory);
				env.backupEntity.sendMessage(new FileRestoreStartedMessage(secureFileVersion,
						getHandlerId(), blockList.length, rm));

				if (!secureFileVersion.isDirectory() && blockList.length > 0) {
					for (long blockNumber : blockList) {
						// Losing authorization mid-transfer stops sending, so the peer gets fewer
						// blocks than the count it was told.
						if (!env.backupEntity.isAuthorized()) {
							log.warning(msg("Not authorized while sending remote restore data...closing!"));
							close();
							return;
						}

						control.check();
						BackupData backupData = getManifest().getBackupData(blockNumber);
						if (backupData == null || backupData.isRemoved()) {
							throw new BlockNotFoundException(
									msg("Block NOT FOUND for blockNumber=" + blockNumber));
						}
						env.backupEntity.sendMessage(new RestoreBackupDataMessage(backupData));
						env.restoreQueue.trackRestoreData(backupData);
					}
				}
			} else {
				log.warning(msg("Not connected while executing remote restore data...closing!"));
				close();
			}
		} finally {
			close();
		}
	}

	/**
	 * Decodes stored metadata like a data block: decrypt, then inflate if flagged. Unflagged
	 * metadata whose MD5 does not match the stored source checksum is inflated anyway, and if that
	 * fails the bytes are used as they are. Any exception is logged and leaves restoreMetadata
	 * unset, so the file is restored without metadata.
	 */
	private void setRestoreMetadata(RestoreMetadata restoreMetadata) {
		if (restoreMetadata != null) {
			ByteBuffer metadata = ByteBuffer.wrap(restoreMetadata.getData());
			byte type = restoreMetadata.getBlockType();
			try {
				boolean compressed = BlockType.isCompressSet(type);
				boolean encrypted = BlockType.isEncryptionEnabled(type);
				Blowfish448 cipher;
				if (BlockType.isBlowfish448(type)) {
					cipher = env.getCipher448();
				} else {
					log
							.finer(msg("Using 128 cipher when decrypting restore metadata - handlerId="
									+ (int) type));
					cipher = env.getCipher128();
				}

				// first, decrypt...uncompress if expected.
				if (encrypted) {
					metadata = decrypt(cipher, metadata);
				}
				if (compressed) {
					metadata = uncompress(metadata);
				} else { // is metadata worth checking uncompressed?
					MD5Value strong = new MD5Value(MD5.generateChecksum(metadata));
					if (!restoreMetadata.getSourceStrongChecksum().equals(strong)) {
						log.finer(msg("Metadata failed to match checksum, uncompress! "
								+ restoreMetadata));
						try {
							metadata = uncompress(metadata);
						} catch (Throwable e) {
							log
									.fine(msg("Failed to uncompress potential LEGACY metadata! "
											+ restoreMetadata + ", " + e));
						}
					}
				}

				this.restoreMetadata = MetadataServices.getInstance().buildMetadata(metadata);
			} catch (Exception e) {
				log.warning(msg("Exception building restore metadata! " + e));
			}
		}
	}

	/**
	 * Called once per block, or once with null when there are none, after initRestoreFile. When
	 * the transferred count equals the expected count the restore is finished and its result
	 * returned; before that null means keep going, and with zero expected blocks the first call
	 * finishes at once since 0 equals 0. Any exception gives a failed result for the output path.
	 */
	@Override
	public RestoreResult restoreBackupData(BackupData backupData) {
		RestoreResult result = null;
		RestoreReceiveContext restoreContext = getRestoreReceiveContext();
		try {
			// Without a file channel nothing is written and the counters do not advance.
			if (backupData != null && restoreContext.getFileChannel() != null) {
				int len = restoreData(backupData, restoreContext.getFileChannel());
				numBlocksTransferred++;
				bytesRestored += len;
				progressCount += len;
			}
			boolean done = (numBlocksToRestore == numBlocksTransferred);
			if (done) {
				result = finishRestore(restoreContext);
				log.info(env.backupEntity.getRemoteId() + ": Restored "
						+ restoreContext.getOutputFile() + ", " + bytesRestored
						+ " bytes, time(ms)=" + stopwatch.stop());
			} else {
				// E.g. blocks of 512,000 bytes reach 1,536,000 after the third, passing 1,048,576,
				// so one progress line is logged and the count resets to zero.
				if (progressCount >= PROGRESS_COUNT) {
					log.fine(env.backupEntity.getRemoteId() + " .." + bytesRestored
							+ " bytes restored, " + numBlocksTransferred + "/" + numBlocksToRestore
							+ " blocks, " + restoreContext.getOutputFile());
					progressCount = 0;
				}
			}
		} catch (Exception e) {
			log.log(Level.INFO, msg("Exception restoring! backupData=" + backupData + ", " + e), e);
			result = new RestoreResult(false, restoreContext.getOutputFile().getAbsolutePath());
		}
		return result;
	}

	///////////////////////////
	////// common methods
	/**
	 * {@inheritDoc}
	 */
	public int getBlockSize() {
		// Sources of 10,485,760 bytes (LARGE_FILE_SIZE) or more use the large-file block size. A
		// file last modified more than 30 days (2,592,000,000 ms) before env.envTime gets four
		// times that size, e.g. 8192 becomes 32768.
		Version newVersion = secureFileVersion.getVersion();
		BackupConfig bc = env.backupEntity.getBackupManager().getConfig();
		int blockSize = (newVersion.getSourceLength() >= LARGE_FILE_SIZE) ? bc.largeFileBlockSize.getValue()
				.intValue()
				: bc.blockSize.getValue().intValue();

		if (newVersion.getSourceLastModified() < (env.envTime - 30L * 24L * 3600L * 1000L)) {
			blockSize *= 4;

		}
		return blockSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getMinimumBlockSize() {
		return env.backupEntity.getBackupManager().getConfig().minimumBlockSize.getValue()
				.intValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCompressed() {
		// processBackupDataTask consults this only when the configuration enables compression.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEncrypted() {
		// Like isCompressed, this matters only when the configuration enables encryption.
		return true;
	}

	/**
	 * Returns the deflated length written into output; the caller compares it with the input
	 * length.
	 */
	private final int compress(ByteBuffer toCompress, ByteBuffer output) throws IOException {
		return env.deflate(toCompress, output);
	}

	/**
	 * GZIP-framed data is unzipped with CompressUtility; if that fails or the data is not GZIP,
	 * env.inflate is used, so both formats are accepted.
	 */
	private final ByteBuffer uncompress(ByteBuffer toUncompress) throws IOException {
		ByteBuffer result = null;
		if (CompressUtility.isGzip(toUncompress)) {
			try {
				result = ByteBuffer.wrap(CompressUtility.uncompress(toUncompress.array(),
						toUncompress.position(), toUncompress.remaining()));
			} catch (CompressionIOException e) {
				// fall back to inflate below
				log.warning("CompressionIOException using GZIP unzip, trying inflate! "
						+ e.getCause());
			}
		}
		if (result == null) {
			result = env.inflate(toUncompress);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Blowfish448 getCipher() {
		// New blocks are encrypted with the 448-bit cipher; restoreData picks the 128-bit one by
		// block type or as a retry.
		return env.getCipher448();
	}

	private final void encrypt(Blowfish448 cipher, ByteBuffer toEncrypt, ByteBuffer output)
			throws CryptoException {
		env.encrypt(cipher, toEncrypt, output);
	}

	private final ByteBuffer decrypt(Blowfish448 cipher, ByteBuffer toDecrypt) throws CryptoException {
		return env.decrypt(cipher, toDecrypt);
	}

	/**
	 * When restoring to a new location without duplicate top-level paths, walks up missing parent
	 * folders until one exists or the restore root is reached, re-homing the file under each
	 * ancestor by name alone. E.g. root /r and /r/a/b/x.txt with neither /r/a nor /r/a/b present
	 * gives /r/x.txt.
	 */
	private final File getRestoreOutputFile(FileVersion fileVersion, String outputPath,
			RestoreJob job) throws IOException {
		String restorePath = job.getRestorePath();
		boolean duplicates = job.hasDuplicateTopLevelPaths();

		// get output file
		File file = fileVersion.getFile(outputPath);
		// need to verify if parents of restore file exist when it has restoreTo location
		// if parent doesn't exist create outputFile using restore path instead of backupFile
		if (restorePath != null && !duplicates) {
			File restoreFile = new File(restorePath);
			File parentFile = file.getParentFile();
			while (parentFile != null && !parentFile.equals(restoreFile) && !parentFile.exists()) {
				parentFile = parentFile.getParentFile();
				if (parentFile != null) {
					file = fileVersion.getFile(parentFile.getAbsolutePath() + "/" + file.getName());
				}
			}
		}
		// ensurePath runs on the native path, before any swap to a getSafeOutputFile result below.
		FileUtility.ensurePath(file);

		// named streams and resource forks restored off their native OS get a safe output file
		if (file instanceof ResourceFile) {
			if (file instanceof NamedStreamFile) {
				if (!SystemProperties.isOs(Os.Windows)) {
					file = ((NamedStreamFile) file).getSafeOutputFile();
					log.fine("Changed path for Windows named stream - new path: " + file);
				}
			} else if (file instanceof ResourceForkFile) {
				if (!SystemProperties.isOs(Os.Macintosh)) {
					file = ((ResourceForkFile) file).getSafeOutputFile();
					log.fine("Changed path for Mac resource file to - new path: " + file);
				}
			}
		}

		return file;
	}

	/**
	 * Both protected setters replace the one shared context field, so a subclass overriding them
	 * must keep the types the private getters cast to.
	 */
	protected void setAnalyzeContext(File sourceFile) {
		context = new AnalyzeContext(control, sourceFile);
	}

	private final AnalyzeContext getAnalyzeContext() {
		return (AnalyzeContext) context;
	}

	protected void setRestoreReceiveContext(FileVersion fileVersion, File outputFile, RestoreJob ins) {
		context = new RestoreReceiveContext(control, this, fileVersion, outputFile, ins);
	}

	private final RestoreReceiveContext getRestoreReceiveContext() {
		return (RestoreReceiveContext) context;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDisabled() {
		return false;
	}

	// delta stream methods
	/**
	 * {@inheritDoc}
	 */
	public long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset,
			SourceBlock sourceBlock) throws IOException, CryptoException {
		// Called by the delta stream for an unmatched block; the bytes are wrapped in place from
		// the stream's buffer and queued as ordinary, non-special data.
		FileTodo fileTodo = (FileTodo) context.getData();
		int length = sourceBlock.getSourceLength();
		ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
		return addNewBlock(fileTodo, data, sourceBlock, false);
	}

	/**
	 * Reserves the next block number and stamps it on the SourceBlock before queueing, so callers
	 * can record the number although the data is processed later. Without a backup queue the
	 * handler closes but still returns the number.
	 */
	private final long addNewBlock(FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock,
			boolean specialData) throws IOException, CryptoException {
		long blockNumber = getManifest().getSourceBlockManifest().getNewBlockNum();
		sourceBlock.setBlockNumber(blockNumber);
		if (env.backupQueue != null) {
			env.backupQueue.addNewBlock(this, fileTodo, data, sourceBlock, specialData);
		} else {
			log.severe(msg("BackupQueue is NULL!...closing! fileTodo=" + fileTodo));
			close();
		}
		return blockNumber;
	}

	/**
	 * Compresses, then encrypts, then checksums and saves a queued source block. Each step writes
	 * into fresh shared memory and frees the previous buffer, and the block type byte records
	 * which steps were applied so restoreData can reverse them. The source memory is always freed;
	 * the output memory is freed on failure and otherwise handed to SharedMemoryBackupData.
	 */
	public void processBackupDataTask(BackupDataTask backupDataTask) throws IOException,
			CryptoException, MessageException {
		SharedMemoryBuffer sourceSharedMem = backupDataTask.getSharedMem();
		SharedMemoryBuffer sharedMem = null;
		try {
			ByteBuffer data = sourceSharedMem.getBuffer();
			SourceBlock sourceBlock = backupDataTask.getSourceBlock();
			boolean specialData = backupDataTask.isSpecialData();

			byte type = 0;

			Blowfish448 cipher = getCipher();
			// With compression on, special data is always compressed and other data follows
			// isCompressed(); with it off nothing is compressed.
			boolean isCompressed = compressionEnabled ? specialData || isCompressed() : false;
			boolean isEncrypted = encryptionEnabled ? isEncrypted() : false;

			// Compress...this should always be done first.
			if (isCompressed) {
				int lenToCompress = data.remaining();
				int outputLen = CompressUtility.getDeflateOutputLength(lenToCompress);
				sharedMem = env.getTaskSharedMemoryForBackupData(outputLen);
				long start = System.currentTimeMillis();
				int compressedLength = compress(data, sharedMem.getBuffer());
				sharedMem.updateOriginalLimit();
				// Output is kept only when smaller, e.g. 4096 bytes deflating to 4100 keeps the
				// raw block and leaves the compress bit clear.
				if (compressedLength < lenToCompress) {
					data = sharedMem.getBuffer();
					type = BlockType.setCompress(type);
				} else {
					sharedMem.free();
					sharedMem = null;
					if (log.isLoggable(Level.FINER)) {
						log
								.finer(msg("Compressed length >= length to compress. Don't used compressed block. compressedLength="
										+ compressedLength + ", " + sourceBlock));
					}
				}
				((BackupQueue.SaveControl) control).getCompressDuration().addTimeAndBytes(
						System.currentTimeMillis() - start, lenToCompress);
				control.check();
			}

			// Encrypt..this should always be done second.
			if (isEncrypted) {
				byte encryptionCode = BlockType.getEncryptionCode(cipher);
				int lenToEncrypt = data.remaining();
				int outputLen = cipher.getEncryptOutputSize(lenToEncrypt);
				// The compressed buffer, if any, is freed once encryption has read it, even when
				// encryption throws.
				SharedMemoryBuffer compressedMem = sharedMem;
				sharedMem = env.getTaskSharedMemoryForBackupData(outputLen);
				long start = System.currentTimeMillis();
				try {
					encrypt(cipher, data, sharedMem.getBuffer());
				} finally {
					if (compressedMem != null) {
						compressedMem.free();
					}
				}
				sharedMem.updateOriginalLimit();
				data = sharedMem.getBuffer();
				type = BlockType.setEncryptionCode(type, encryptionCode);
				((BackupQueue.SaveControl) control).getEncryptDuration().addTimeAndBytes(
						System.currentTimeMillis() - start, lenToEncrypt);
				control.check();
			}

			// nothing was done
			if (sharedMem == null) {
				int outputLen = data.remaining();
				sharedMem = env.getTaskSharedMemoryForBackupData(outputLen);
				ByteBuffer output = sharedMem.getBuffer();
				output.put(data);
				// reset() returns to the buffer's mark, so the buffer from env must carry a mark
				// or InvalidMarkException is thrown.
				output.reset();
				data = output;
			}

			sourceBlock.setType(type);
			// This checksum covers the stored, transformed bytes, unlike the source checksums held
			// in the SourceBlock.
			MD5Value backupChecksum = new MD5Value(MD5.generateChecksum(data));

			BackupData backupData = new SharedMemoryBackupData(sourceBlock, backupChecksum,
					sharedMem);
			getManifest().saveSourceBlock(sourceBlock);
			// The output memory now belongs to backupData, so clearing the reference keeps the
			// finally block from freeing it.
			sharedMem = null;
			env.backupQueue.sendBackupData(backupDataTask.getFileTodo(),
					backupData.getBackupLength(), sourceBlock.getSourceLength(), backupData,
					specialData);
		} finally {
			if (sharedMem != null) {
				sharedMem.free();
			}
			sourceSharedMem.free();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void handleExistingBlock(IDeltaBlocksContext context, long blockNumber,
			long numSourceBytes) {
		// A matched block only adds its source byte count to the file's progress in the backup
		// queue; nothing new is stored.
		FileTodo fileTodo = (FileTodo) context.getData();
		if (env.backupQueue != null) {
			env.backupQueue.addExistingBlock(fileTodo, numSourceBytes);
		} else {
			log.severe(msg("BackupQueue is NULL!...closing! fileTodo=" + fileTodo));
			close();
		}
	}

	private final String injectTimestamp(File path, long timestamp) {
		// The prefix is the version timestamp in TIME_FORMAT followed by a dot, applied through
		// FileUtility.prepend.
		return FileUtility.prepend(path, Time.getTimeString(new Date(timestamp), TIME_FORMAT) + '.');
	}

	protected static final boolean fine() {
		return log.isLoggable(Level.FINE);
	}

	protected static final boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	/**
	 * Appending toString gives each log line the handler id, entity, stopwatch, file id and any
	 * restore counters.
	 */
	protected final String msg(String msg) {
		return msg + "; " + this;
	}

	/**
	 * A metadata block number of -1 means none was saved; a missing or removed block is logged and
	 * yields null, so the restore continues without metadata.
	 */
	private RestoreMetadata getRestoreMetadata(FileHistory fileHistory) throws IOException {
		RestoreMetadata rm = null;
		VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
		if (versionData != null) {
			long metadataBlockNum = versionData.getMetadataBlockNumber();
			if (metadataBlockNum != -1L) {
				BackupData data = getManifest().getBackupData(metadataBlockNum);
				if (data != null && !data.isRemoved()) {
					rm = new RestoreMetadata(data.getDataBuffer().array(), data
							.getSourceStrongChecksum(), data.getType());
				} else {
					log.warning(msg("Block not found for metadata - metadataBlockNum="
							+ metadataBlockNum));
				}
			}
		}
		return rm;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode())
				.append("[ ");
		sb.append(getHandlerId()).append(", ");
		if (env != null) {
			sb.append(env.backupEntity).append(", ");
		}
		sb.append(stopwatch);
		sb.append(", fileId=").append(
				secureFileVersion != null ? secureFileVersion.getFileId() : "na");

		// Restore counters appear only once a restore expecting at least one block has started.
		if (numBlocksToRestore > 0) {
			sb.append(", numBlocksToRestore=").append(numBlocksToRestore);
			sb.append(", numBlocksTransferred=").append(numBlocksTransferred);
			sb.append(", bytesRestored=").append(bytesRestored);
			sb.append(", progressCount=").append(progressCount);
		}

		sb.append("]");
		return sb.toString();
	}

	/**
	 * Result of saveSpecialData: the block number, the strong checksum of the data, and whether an
	 * existing block was reused.
	 */
	private static final class BlockNumChecksumPair {
		final long blockNumber;
		final MD5Value strongChecksum;
		final boolean existingBlock;

		public BlockNumChecksumPair(long blockNumber, MD5Value strongChecksum, boolean existingBlock) {
			this.blockNumber = blockNumber;
			this.strongChecksum = strongChecksum;
			this.existingBlock = existingBlock;
		}
	}

	/**
	 * Thrown when a version's block list names a block that is absent or marked removed.
	 */
	public static class BlockNotFoundException extends java.io.IOException {
		private static final long serialVersionUID = -2158910402584894975L;

		public BlockNotFoundException(String s) {
			super(s);
		}
	}
}
