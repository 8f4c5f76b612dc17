package com.renrilin.backup.save;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.io.ObjectStreamException;
import java.nio.ByteBuffer;

/**
 * A new block whose bytes sit in a piece of shared memory that starts with
 * {@link BackupData#HEADER_LENGTH} reserved bytes. The header is written there, so the whole piece
 * can be sent as it is; the messaging layer frees it once sent.
 */
public class SharedMemoryBackupData extends BackupData {
	private static final long serialVersionUID = 5616232829131006413L;

	private final transient SharedMemoryBuffer sharedMem;

	public SharedMemoryBackupData(SourceBlock sourceBlock, MD5Value backupChecksum, SharedMemoryBuffer sharedMem) {
		super(sourceBlock, backupChecksum, dataOf(sharedMem));
		this.sharedMem = sharedMem;
		ByteBuffer head = sharedMem.getBuffer().duplicate();
		writeHeader(head);
	}

	/**
	 * The bytes after the reserved head, up to the end of the data. Leaves the shared buffer set to
	 * the whole piece.
	 */
	private static ByteBuffer dataOf(SharedMemoryBuffer sharedMem) {
		sharedMem.reset();
		ByteBuffer data = sharedMem.getBuffer().duplicate();
		data.position(data.position() + HEADER_LENGTH);
		return data;
	}

	public SharedMemoryBuffer getSharedMemoryBuffer() {
		return sharedMem;
	}

	/**
	 * Serialized as a plain BackupData holding a copy of the bytes.
	 */
	private Object writeReplace() throws ObjectStreamException {
		ByteBuffer d = getDataBuffer();
		ByteBuffer copy = ByteBuffer.allocate(d.remaining());
		copy.put(d);
		copy.flip();
		return new BackupData(this, copy);
	}
}
