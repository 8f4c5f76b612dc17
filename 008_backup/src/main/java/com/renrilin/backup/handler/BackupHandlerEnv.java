/*
 * Holds the per-run environment shared by backup and restore handlers: an open manifest, plus, for
 * a backup target, the backup queue, scratch arrays, two shared-memory pools and a cache of fixed
 * drive letters. Handlers use it for zlib compression, Blowfish encryption and VSS snapshots.
 * Inflate and decrypt results live in two reusable heap buffers, so a result stays valid only
 * until the next call that uses the same slot. restoreQueue is not set by this class, and close()
 * must come last because it releases the shared memory, the manifest, VSS and both zlib engines.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.restore.LocalRestoreQueue;
import com.renrilin.backup.restore.RestoreQueue;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressionIOException;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * This class is passed in as an arg to the INIT phase of the backup/restore or
 * restore process. It is a convenient method of passing the environment to any
 * backup/restore handler.
 */
public final class BackupHandlerEnv {
	private static final Logger	log						= Logger.getLogger(BackupHandlerEnv.class.getName());

	/**
	 * Sizes in bytes: 16 << 10 = 16384 for the read array and 2 << 20 = 2097152 for the delta
	 * array. Each shared-memory pool holds 2359296, which is 262144 more than the delta array.
	 */
	private static final int	READ_BUFFER_SIZE		= 16 << 10;
	private static final int	DELTA_BUFFER_SIZE		= 2 << 20;
	private static final int	SHARED_MEMORY_SIZE		= 2359296;
	/**
	 * getBuffer never allocates less than 1 << 20 = 1048576 bytes, so small requests still get a
	 * buffer that can be reused across many calls.
	 */
	private static final int	DEFAULT_LOCAL_BUFFER_SIZE = 1 << 20;

	/**
	 * Slot 0 of buffers backs inflate results and slot 1 backs decrypt results, so the two never
	 * overwrite each other.
	 */
	private static final int	INFLATE_INDEX			= 0;
	private static final int	DECRYPT_INDEX			= 1;

	/**
	 * Minimum wait between VSS open attempts: 1 * 60 * 1000 = 60000 ms.
	 */
	private static final long	VSS_RETRY_DELAY			= 1 * 60 * 1000;

	/**
	 * Creation time in milliseconds; toString shows it.
	 */
	final long					envTime					= System.currentTimeMillis();
	final BackupEntity			backupEntity;
	private final ManifestManager	manifestMgr;
	public final Manifest		manifest;

	// abstract: if I'm a targetManifest, then I have a backup queue
	BackupQueue backupQueue;
	public RestoreQueue	restoreQueue;

	// abstract: if I'm a targetManifest, then I have a sharedMem and buffers
	byte[]						readBuffer;
	byte[]						deltaBuffer;
	/**
	 * Scratch buffers indexed by INFLATE_INDEX and DECRYPT_INDEX. Each is created on first use and
	 * only ever replaced by a larger one.
	 */
	private ByteBuffer[]		buffers			   = new ByteBuffer[2];
	private IVolumeShadowSet 	vss;
	/**
	 * Lock object for vss and lastVssAttempt. openVSS, getVss and closeVSS all synchronize on it;
	 * getVss calls closeVSS while holding it, which works because Java monitors are reentrant.
	 */
	private final VSSMonitor	vssMonitor		   = new VSSMonitor();
	private HashSet<Character>	fixedDriveCache;
	/**
	 * Time of the last openVSS attempt. The value 0 lets an attempt happen at once, and closeVSS
	 * resets it to 0.
	 */
	private long				lastVssAttempt;

	/**
	 * One deflater and one inflater per environment, reused for every call and ended by close();
	 * after that, deflate and inflate can no longer be used.
	 */
	private Deflater			deflater		   = new Deflater(Deflater.BEST_SPEED);
	private Inflater			inflater		   = new Inflater();

	private SharedMemory		todoSharedMemory;
	private SharedMemory		taskSharedMemory;

	// opens the manifest and, for a target, allocates the backup buffers
	public BackupHandlerEnv(BackupEntity backupEntity, ManifestManager manifestMgr) {
		this.backupEntity = backupEntity;
		this.manifestMgr = manifestMgr;
		manifest = this.manifestMgr.openManifest();
		// Only a target gets the queue, the arrays and the shared memory. For any other entity
		// these stay null, so the shared-memory allocators work only for targets.
		if (backupEntity instanceof BackupTarget) {
			backupQueue = ((BackupTarget) backupEntity).getBackupQueue();
			readBuffer = new byte[READ_BUFFER_SIZE];
			deltaBuffer = new byte[DELTA_BUFFER_SIZE];
			
			todoSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
			taskSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
			// Create list of fixed (local) drives once for convenience, and we don't need re-get it every time we need to check.
			if (SystemProperties.isOs(Os.Windows)) {
				// Only Windows fills the cache; elsewhere it stays null and isFixedDrive answers
				// true for every path.
				fixedDriveCache = new HashSet<Character>();
				List<Volume> fixed = RootPaths.getFixedRootFiles();
				for (Volume v : fixed) {
					// Keeps only the first character of each fixed volume's absolute root path,
					// for example 'C' for a root of C:\.
					fixedDriveCache.add(Character.valueOf(v.getRootDir().getAbsolutePath().charAt(0)));
				}
			}
		}
		else if (backupEntity instanceof BackupSource) {

		}
	}

	/**
	 * A target supplies its own cipher; otherwise a LocalRestoreQueue's cipher is used. Any other
	 * setup is a caller error, reported with a RuntimeException.
	 */
	final Blowfish128 getCipher128() {
		if (backupEntity instanceof BackupTarget) {
			return ((BackupTarget) backupEntity).getCipher128();
		}
		if (restoreQueue instanceof LocalRestoreQueue) {
			return ((LocalRestoreQueue) restoreQueue).getCipher128();
		}
		throw new RuntimeException("Unexpected call to BackupHandlerEnv.getCipher128()");
	}

	/**
	 * Same lookup order as getCipher128, for the 448-bit cipher.
	 */
	final Blowfish448 getCipher448() {
		if (backupEntity instanceof BackupTarget) {
			return ((BackupTarget) backupEntity).getCipher448();
		}
		if (restoreQueue instanceof LocalRestoreQueue) {
			return ((LocalRestoreQueue) restoreQueue).getCipher448();
		}
		throw new RuntimeException("Unexpected call to BackupHandlerEnv.getCipher448()");
	}

	/**
	 * Allocates shared memory used to contain backup write tasks.
	 */
	public final SharedMemoryBuffer getTodoSharedMemoryForBackupData(int len)
			throws SharedMemory.SharedMemoryClosedException {
		SharedMemoryBuffer sharedMem;
		sharedMem = todoSharedMemory.allocate(len);
		return sharedMem;
	}

	/**
	 * Allocates len + 54 bytes from the task pool and returns the buffer positioned just past the
	 * 54 reserved bytes. mark() records that data start, so reset() returns to it. Example: len
	 * 1000 gives a 1054-byte allocation whose position moves from p to p + 54, leaving 1000 bytes
	 * remaining, as the assert checks.
	 */
	final SharedMemoryBuffer getTaskSharedMemoryForBackupData(int len)
			throws SharedMemory.SharedMemoryClosedException {
		// reserve room for a 54-byte header ahead of the data
		final int reservedHead = 54;
		SharedMemoryBuffer sharedMem;
		sharedMem = taskSharedMemory.allocate(len + reservedHead);
		ByteBuffer sb = sharedMem.getBuffer();
		sb.position(sb.position() + reservedHead);
		sb.mark();
		assert (len == sb.remaining());
		return sharedMem;
	}

	/**
	 * The returned buffer is the shared inflate slot; the next getInflateBuffer,
	 * expandInflateBuffer or inflate call may clear it or replace it.
	 */
	final ByteBuffer getInflateBuffer(int size) {
		return getBuffer(INFLATE_INDEX, size);
	}

	final ByteBuffer expandInflateBuffer(int size) {
		return expandBuffer(INFLATE_INDEX, size);
	}

	final ByteBuffer getDecryptBuffer(int size) {
		return getBuffer(DECRYPT_INDEX, size);
	}

	/**
	 * Reuses the slot when its capacity already covers size; otherwise it replaces it with a new
	 * heap buffer of at least DEFAULT_LOCAL_BUFFER_SIZE. Example: size 3000 yields a 1048576-byte
	 * buffer and size 3000000 a 3000000-byte one. Capacity never shrinks.
	 */
	private final ByteBuffer getBuffer(int index, int size) {
		ByteBuffer buf = buffers[index];
		if (buf == null || buf.capacity() < size) {
			if (log.isLoggable(Level.FINER)) {
				log.finer(backupEntity.getIdPair() +
					" Env buffer[" + index + "] " +
					(buf == null ?
					 "doesn't exist" : "isn't large enough for size=" + size
					 + ", buf=" + buf)
				);
			}
			buf = ByteBuffer.allocate(Math.max(DEFAULT_LOCAL_BUFFER_SIZE,
					size));
			buffers[index] = buf;
		}
		// clear() only resets position to 0 and limit to capacity. The old bytes stay in the
		// array, which expandBuffer relies on when no new buffer is needed.
		buf.clear();
		return buf;
	}

	/**
	 * Grows a slot while keeping its bytes at the same offsets. When getBuffer replaces the
	 * buffer, put copies the old buffer's bytes from position to limit into the start of the new
	 * one, and the old position is restored. inflate calls this with position 0 and limit at
	 * capacity, so every byte written so far is copied.
	 */
	private final ByteBuffer expandBuffer(int index, int size) {
		ByteBuffer buf = buffers[index];
		if (buf != null) {
			ByteBuffer old = buf;
			buf = getBuffer(index, size);
			if (old != buf) {
				int pos = old.position();
				buf.put(old);
				buf.position(pos);
			}
			return buf;
		}
		else {
			return getBuffer(index, size);
		}
	}

	/**
	 * Compresses input's bytes from position to limit in one pass, writing into output's backing
	 * array from output's position. It then sets output's limit to the end of the compressed data
	 * and leaves its position unchanged. Both buffers must expose a backing array. If the
	 * compressed form does not fit in output's remaining space, the deflater is not finished and
	 * the call fails. Every failure is wrapped in CompressionIOException, with both buffers and
	 * this env in the message.
	 */
	final int deflate(ByteBuffer input, ByteBuffer output)
			throws CompressionIOException {
		try {

			deflater.reset();
			deflater.setInput(input.array(), input.position(), input.remaining());
			// finish() marks all input as given, so a single deflate() call must produce the
			// complete stream.
			deflater.finish();
			int outPos = output.position();
			int compressedDataLength = deflater.deflate(output.array(), outPos,
					output.remaining());
			// fail if the deflater couldn't finish within the output space
			if (!deflater.finished()) {
				throw new Exception("Deflate DID NOT FINISH! " +
						"compressedDataLength=" + compressedDataLength);
			}
			output.limit(outPos + compressedDataLength);
			return compressedDataLength;
		}
		catch (Exception e) {
			throw new CompressionIOException("IOException in BackupHandler.deflate" +
					" - input=" + input + ", output=" + output + ", " + this, e);
		}
	}

	/**
	 * Decompresses input's remaining bytes into the shared inflate slot and returns it with
	 * position 0 and limit at the decompressed length. The first pass asks for four times the
	 * compressed size. Whenever input remains after a pass, capacity doubles and writing resumes
	 * at the old capacity. Example: 1000 compressed bytes ask for 4000, which getBuffer rounds up
	 * to 1048576; if that fills while input remains, the buffer grows to 2097152 and output
	 * continues at offset 1048576.
	 */
	final ByteBuffer inflate(ByteBuffer input)
			throws CompressionIOException {
		inflater.reset();
		inflater.setInput(input.array(), input.position(), input.remaining());
		ByteBuffer result = null;
		int rem = 0, resultLength = 0;
		int offset = 0;
		try {
			while ((rem = inflater.getRemaining()) > 0) {
				if (result == null) {
					result = getInflateBuffer(rem << 2);
					offset = 0;
				}
				else {
					offset = result.capacity();
					result = expandInflateBuffer(offset << 1);
				}
				resultLength += inflater.inflate(result.array(), offset,
						result.capacity() - offset);
			}
			// fail if the inflater didn't reach the end of the compressed data
			if (!inflater.finished()) {
				throw new Exception("Inflate DID NOT FINISH! " +
						"resultLength=" + resultLength);
			}
			result.limit(resultLength);
			return result;
		}
		catch (Exception e) {
			throw new CompressionIOException("IOException in BackupHandler.inflate" +
					" - rem=" + rem + ", resultLength=" + resultLength +
					", offset=" + offset +
					", input=" + input + ", result=" + result + ", " + this, e);
		}
	}

	/**
	 * Writes the ciphertext into output's backing array from its position and sets the limit to
	 * its end. output must already have room for the encrypted length; this method does not check
	 * that.
	 */
	final void encrypt(Blowfish448 cipher, ByteBuffer toEncrypt, ByteBuffer output)
			throws CryptoException {
		int outPos = output.position();
		int numBytes = cipher.encrypt(toEncrypt.array(),
				toEncrypt.position(), toEncrypt.remaining(),
				output.array(), outPos);
		output.limit(outPos + numBytes);
	}

	final ByteBuffer decrypt(Blowfish448 cipher, ByteBuffer toDecrypt)
			throws BlowfishCBCWithPadding.InvalidPaddingException,
			CryptoException {
		// allocate buffer large enough to hold decrypted data
		int inputLength = toDecrypt.remaining();
		// The decrypt slot is sized by cipher.getDecryptOutputSize for this input length, so
		// getDecryptBuffer may replace it with a larger buffer.
		int outputSize = cipher.getDecryptOutputSize(inputLength);
		ByteBuffer output = getDecryptBuffer(outputSize);
		int numBytes = cipher.decrypt(toDecrypt.array(), toDecrypt.position(),
				inputLength, output.array(), output.position());
		try {
			// getDecryptBuffer has cleared the slot, so position is 0 and numBytes works as the
			// absolute limit. An out-of-range count is rethrown with the sizes involved.
			output.limit(numBytes);
			return output;
		}
		catch (RuntimeException e) {
			throw new RuntimeException("Decrypt output limit Exception! " +
					"DEBUG INFO: toDecrypt=" + toDecrypt +
					", inputLength=" + inputLength +
					", outputSize=" + outputSize +
					", output=" + output + ", numBytes=" + numBytes, e);
		}
	}

	/**
	 * Returns true when a shadow set is already open. Otherwise it tries to open one over every
	 * fixed root path, at most once per VSS_RETRY_DELAY and only while the service reports it is
	 * available. vss is replaced only after a successful open.
	 */
	public final boolean openVSS() {
		synchronized (vssMonitor) {
			if ((vss != null) && (vss.isOpen())) {
				return true;
			}
			else if ( ((System.currentTimeMillis() - lastVssAttempt) > VSS_RETRY_DELAY)
					&& VolumeShadowService.getInstance().isAvailable()) {
				try {
					Stopwatch st = new Stopwatch();
					// We just want physical drives and not the unmounted one
					Set<String> volumes = new HashSet<String>();
					Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
					for (Volume fixedRoot : fixedRootFiles) {
						volumes.add(fixedRoot.getRootDir().getPath());
					}

					IVolumeShadowSet tmp = VolumeShadowService.getInstance().createVolumeShadowSet();
					boolean opened = tmp.open(volumes);
					if (!opened) return false;

					vss = tmp;
					log.fine("VSS opened." +
						" time(ms)=" + st.stop() +
						", " + this
					);
					return true;
				}
				// any failure while opening VSS is logged, not propagated
				catch (Exception e) {
					log.warning("Failed to open VolumeShadowService! "
						+ e.getMessage() + "; cause: " + e.getCause());
				}
				finally {
					// Runs on success, on a false open and on exceptions alike, so every attempt
					// starts the 60-second wait. The first call sees lastVssAttempt 0 and may try
					// at once.
					lastVssAttempt = System.currentTimeMillis();
				}
			}
			return false;
		}
	}

	public IVolumeShadowSet getVss() {
		synchronized (vssMonitor) {
			// A set that is no longer open is closed and discarded here, so callers can receive
			// null.
			if ((vss != null) && (!vss.isOpen())) {
				log.warning("VSS is NOT open!" + this);
				closeVSS();
			}
			return vss;
		}
	}

	public final void closeVSS() {
		synchronized (vssMonitor) {
			if (vss != null) {
				vss.close();
				vss = null;
				// Resetting to zero lets the next openVSS try again without waiting for
				// VSS_RETRY_DELAY.
				lastVssAttempt = 0;
			}
		}
	}

	/** Returns true for all non-windows because isFixedDrive doesn't matter. */
	public final boolean isFixedDrive(String path) {
		boolean fixed = true;
		// The first character must match exactly, so a drive counts as fixed only if its letter
		// appears in the same case as in the cached root path. A path without a value, or an env
		// with no cache (non-target or non-Windows), gives true.
		if ((fixedDriveCache != null) && LangUtils.hasValue(path)) {
			fixed = fixedDriveCache.contains(Character.valueOf(path.charAt(0)));
		}
		return fixed;
	}

	public final void close() {
		// Releases what the constructor and openVSS acquired; the shared-memory pools exist only
		// for targets, hence the null checks. Afterwards readBuffer, deltaBuffer and the drive
		// cache are dropped, so isFixedDrive answers true for every path.
		if (todoSharedMemory != null) {
			todoSharedMemory.close();
		}
		if (taskSharedMemory != null) {
			taskSharedMemory.close();
		}
		manifestMgr.closeManifest(manifest);
		manifestMgr.closeFilesIfUnused();
		closeVSS();
		deflater.end();
		inflater.end();
		readBuffer = null;
		deltaBuffer = null;
		fixedDriveCache = null;
	}

	// ------------------------------------------- (BEGIN) Object Override
	@Override
    public String toString() {
		// deflate, inflate and openVSS put this text in their exception and log messages to show
		// the buffer slots and the shared-memory pools.
		StringBuilder buffer = new StringBuilder();
		buffer.append("BackupHandlerEnv[");
		buffer
			.append("envTime = ")
			.append(envTime);
		buffer
			.append(", buffers = ")
			.append((buffers != null) ? Arrays.asList(buffers).toString() : "null");
		buffer
			.append(", todoSharedMemory = ")
			.append(todoSharedMemory);
		buffer
			.append(", taskSharedMemory = ")
			.append(taskSharedMemory);
		buffer.append("]");
		return buffer.toString();
	}

	// ------------------------------------------- (END) Object Override

	private static final class VSSMonitor {
	}
}
