package com.renrilin.os.mac.appledouble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renrilin.os.linux.metadata.LinuxMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mac metadata restored on Linux goes into the AppleDouble file beside the restored file.
 */
public class AppleDoubleTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void finderInfoAndResourceForkShareTheDotFile() throws Exception
	{
		File data = tmp.newFile("doc");
		MacMetadataV1 mac = new MacMetadataV1();
		mac.setFileType(0x54455854L); // TEXT
		mac.setFileCreator(0x74747874L); // ttxt
		mac.setFinderFlags(0x0100);
		assertFalse(new LinuxMetadataHandler().applyMetadata(data, (byte) 0, mac, true));

		File rsrc = tmp.newFile("doc.rsrc");
		Files.write(rsrc.toPath(), new byte[] { 7, 8, 9 });
		File dot = AppleDouble.addResouceData(data, rsrc);
		assertEquals(new File(tmp.getRoot(), "._doc"), dot);

		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(dot.toPath()));
		assertEquals(0x00051607, buf.getInt(0));
		assertEquals(2, buf.getShort(24));
		// entries in id order: resource fork (2), then Finder info (9) kept from before
		assertEquals(2, buf.getInt(26));
		assertEquals(3, buf.getInt(34));
		assertArrayEquals(new byte[] { 7, 8, 9 }, Arrays.copyOfRange(buf.array(), buf.getInt(30), buf.getInt(30) + 3));
		assertEquals(9, buf.getInt(38));
		assertEquals(32, buf.getInt(46));
		int finder = buf.getInt(42);
		assertEquals(0x54455854, buf.getInt(finder));
		assertEquals(0x74747874, buf.getInt(finder + 4));
		assertEquals(0x0100, buf.getShort(finder + 8));
	}
}
