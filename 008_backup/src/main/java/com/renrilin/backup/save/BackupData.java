package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * A stored block together with its bytes (compressed and/or encrypted as its type says). This is
 * what travels from the target to the archive on a save, and back on a restore.
 * <p>
 * On the wire a block is a {@link #HEADER_LENGTH} byte header followed by the bytes: long block
 * number, byte type, byte keep state, int source length, int weak checksum, 16 byte strong (source)
 * checksum, int backup length, 16 byte backup checksum.
 */
public class BackupData extends BackupBlock {
	private static final long serialVersionUID = -4962315216431003017L;

	public static final int HEADER_LENGTH = 8 + 1 + 1 + 4 + 4 + MD5Value.LENGTH + 4 + MD5Value.LENGTH;

	private transient ByteBuffer data;

	/**
	 * A block read from an archive.
	 */
	public BackupData(BackupBlock block, ByteBuffer data) {
		super(block);
		this.data = data;
	}

	/**
	 * A new block: the source block (numbered and typed) and its stored bytes, from data's position
	 * to its limit.
	 */
	public BackupData(SourceBlock sourceBlock, MD5Value backupChecksum, ByteBuffer data) {
		super(sourceBlock, data.remaining(), backupChecksum);
		this.data = data;
	}

	private BackupData(long blockNumber) {
		super(blockNumber);
		this.data = ByteBuffer.allocate(0);
	}

	/**
	 * A block the archive no longer holds; it has no bytes.
	 */
	public static BackupData newRemovedBlock(long blockNumber) {
		return new BackupData(blockNumber);
	}

	/**
	 * The stored bytes, from position to limit, as a new view: reading it moves nothing here.
	 */
	public ByteBuffer getDataBuffer() {
		return data.duplicate();
	}

	public MD5Value getSourceStrongChecksum() {
		return getStrongChecksum();
	}

	/**
	 * Writes the wire header at the buffer's position.
	 */
	public void writeHeader(ByteBuffer buf) {
		buf.putLong(getBlockNumber());
		buf.put(getType());
		buf.put(getKeepState());
		buf.putInt(getSourceLength());
		buf.putInt(getWeakChecksum());
		buf.put(getStrongChecksum().array());
		buf.putInt(getBackupLength());
		buf.put(getBackupChecksum().array());
	}

	/**
	 * The header and the bytes, as sent.
	 */
	public byte[] toBytes() {
		ByteBuffer d = getDataBuffer();
		ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH + d.remaining());
		writeHeader(buf);
		buf.put(d);
		return buf.array();
	}

	/**
	 * Reads a block as sent: the header, then backup length bytes (shared with the given buffer).
	 */
	public static BackupData fromBytes(ByteBuffer buf) throws IOException {
		if (buf.remaining() < HEADER_LENGTH) {
			throw new IOException("Backup data too short for its header: " + buf.remaining());
		}
		long blockNumber = buf.getLong();
		byte type = buf.get();
		byte keepState = buf.get();
		int sourceLength = buf.getInt();
		int weak = buf.getInt();
		MD5Value strong = new MD5Value(MD5Value.getMD5Bytes(buf));
		int backupLength = buf.getInt();
		MD5Value backupChecksum = new MD5Value(MD5Value.getMD5Bytes(buf));
		if (buf.remaining() < backupLength) {
			throw new IOException("Backup data shorter than its backup length " + backupLength + ": " + buf.remaining());
		}
		SourceBlock sourceBlock = new SourceBlock(sourceLength, weak, strong);
		sourceBlock.setBlockNumber(blockNumber);
		sourceBlock.setType(type);
		sourceBlock.setKeepState(keepState);
		// a view with the block at its position in the array: the handlers read array() from position()
		ByteBuffer data = ByteBuffer.wrap(buf.array(), buf.arrayOffset() + buf.position(), backupLength);
		buf.position(buf.position() + backupLength);
		return new BackupData(sourceBlock, backupChecksum, data);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ByteBuffer d = getDataBuffer();
		byte[] bytes = new byte[d.remaining()];
		d.get(bytes);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		data = ByteBuffer.wrap(bytes);
	}

	@Override
	public String toString() {
		return "BackupData[" + super.toString() + "]";
	}
}
