package com.renrilin.backup.message.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * A block in shared memory is sent as the whole piece (header written into its reserved head, then
 * the bytes); the receiving end reads it back from those bytes.
 */
public class SaveBackupDataMessageTest {

	@Test
	public void sharedMemoryPieceReadsBackAsTheSameBlock() throws Exception {
		byte[] stored = "compressed and encrypted bytes".getBytes("UTF-8");
		byte[] source = "the source bytes".getBytes("UTF-8");
		SharedMemory mem = new SharedMemory(4096);
		mem.allocate(100); // not at the start of the memory
		// as BackupHandlerEnv hands out task memory: head reserved, data after the mark
		SharedMemoryBuffer piece = mem.allocate(stored.length + BackupData.HEADER_LENGTH);
		ByteBuffer b = piece.getBuffer();
		b.position(b.position() + BackupData.HEADER_LENGTH);
		b.mark();
		b.put(stored);
		b.limit(b.position());
		b.reset();
		piece.updateOriginalLimit();

		SourceBlock sb = new SourceBlock(source.length, 1234567, new MD5Value(MD5.generateChecksum(source)));
		sb.setBlockNumber(42L);
		sb.setType((byte) 3);
		MD5Value backupChecksum = new MD5Value(MD5.generateChecksum(stored));
		SaveBackupDataMessage sent = new SaveBackupDataMessage(new SharedMemoryBackupData(sb, backupChecksum, piece));

		// what the connection writes
		SharedMemoryBuffer wire = sent.getSharedMemoryBuffer();
		wire.reset();
		ByteBuffer w = wire.getBuffer();
		byte[] bytes = new byte[w.remaining()];
		w.get(bytes);

		SaveBackupDataMessage received = new SaveBackupDataMessage();
		received.fromBytes(bytes);
		BackupData data = received.getBackupData();
		assertEquals(42L, data.getBlockNumber());
		assertEquals(3, data.getType());
		assertEquals(source.length, data.getSourceLength());
		assertEquals(1234567, data.getWeakChecksum());
		assertEquals(sb.getStrongChecksum(), data.getSourceStrongChecksum());
		assertEquals(stored.length, data.getBackupLength());
		assertEquals(backupChecksum, data.getBackupChecksum());
		ByteBuffer d = data.getDataBuffer();
		byte[] got = new byte[d.remaining()];
		d.get(got);
		assertArrayEquals(stored, got);
		// and the plain form (as a copy or a restore sends it) is the same bytes
		assertArrayEquals(bytes, sent.toBytes());
	}
}
