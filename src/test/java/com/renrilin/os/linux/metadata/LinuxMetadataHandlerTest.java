package com.renrilin.os.linux.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinuxMetadataHandlerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void metadataOfOneFileIsRestoredOnAnother() throws Exception
	{
		assumeTrue(SystemProperties.isOs(Os.Linux));
		File source = tmp.newFile("source");
		File target = tmp.newFile("target");
		Files.setPosixFilePermissions(source.toPath(), PosixFilePermissions.fromString("rwx--x---"));

		MetadataServices services = MetadataServices.getInstance();
		byte[] bytes = services.getMetadataBytes(source);
		AMetadata meta = services.buildMetadata(ByteBuffer.wrap(bytes));
		assertTrue(meta instanceof LinuxMetadataV1);
		LinuxMetadataV1 linux = (LinuxMetadataV1) meta;
		assertEquals(PosixProcessCommands.getuid(), linux.getUid());
		assertEquals(0710, linux.getMode() & 07777);

		assertTrue(services.getHandler().applyMetadata(target, (byte) 0, meta, true));
		assertEquals("rwx--x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())));
	}

	@Test
	public void metadataOfALinkLeavesItsTargetAlone() throws Exception
	{
		assumeTrue(SystemProperties.isOs(Os.Linux));
		File target = tmp.newFile("target");
		Files.setPosixFilePermissions(target.toPath(), PosixFilePermissions.fromString("rw-------"));
		File link = new File(tmp.getRoot(), "link");
		Files.createSymbolicLink(link.toPath(), target.toPath());

		LinuxMetadataV1 meta = new LinuxMetadataV1();
		meta.setUid(-1);
		meta.setGid(-1);
		meta.setMode(0120777); // a symlink's mode, as lstat gives it
		MetadataServices.getInstance().getHandler().applyMetadata(link, (byte) 4, meta, true);
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())));
	}
}
