/*
 * Checks where the backup manager puts each source's manifest when this computer backs up both to
 * itself and to a child computer. The child is a folder destination whose parent guid is this
 * computer's. The manager is only set up, never started, with the two identities. The test then
 * compares the manifest paths of the two sources. The child's source lives under the child's
 * folder and the other under the main manifest folder, each in a subfolder named by this
 * computer's guid 42.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertEquals;

import com.ixlatra.common.Computer;
import com.ixlatra.common.backup.BackupComputer;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A folder destination (a child computer of this one) keeps its archive in its own folder, under
 * this computer's guid, apart from this computer's own archive.
 */
public class FolderDestinationArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BackupManager mgr;

	@After
	public void tearDown() {
		if (mgr != null) {
			mgr.tearDown();
		}
	}

	@Test
	public void folderDestinationArchiveIsInItsFolder() throws Exception {
		File manifest = tmp.newFolder("manifest");
		File usb = tmp.newFolder("usb");
		BackupConfig config = new BackupConfig();
		config.cachePath.setValue(tmp.newFolder("cache").getPath());
		config.manifestPath.setValue(manifest.getPath());
		BackupHandlerFactory.initialize(null);

		// This computer is guid 42, and its manifest path is the main manifest folder.
		BackupComputer self = new BackupComputer(new Computer(42L, "me", 7, true, false, true, true, true, true));
		self.setManifestPath(manifest.getPath());
		Computer folder = new Computer(43L, "usb", 7, false, false, true, false, true, true);
		// Setting the parent guid to 42 makes guid 43 a child of this computer. Its own manifest
		// path is the usb folder.
		folder.setParentGuid(42L);
		BackupComputer child = new BackupComputer(folder);
		child.setManifestPath(usb.getPath());

		mgr = new BackupManager(new BackupManagerContext(new DirectMessageProvider(), self, config,
				new ArchiveMaintenanceManager(), new VolumeWatcher())) {
			// Long.MAX_VALUE keeps the next scheduled backup out of reach. No source properties
			// are supplied.
			public long getNextBackupTimestamp() {
				return Long.MAX_VALUE;
			}

			public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid) {
				return null;
			}
		};
		// The manager is given both identities and null for both keys. It is never started, so
		// tearDown alone ends it.
		mgr.setUp(new CPLicense(), Arrays.<IBackupIdentity> asList(self, child), new com.renrilin.backup.event.IBackupListener() {
		}, null, null);

		// For the source keyed by 42 and 43, the path is the child's folder plus "42", which gives
		// usb/42.
		assertEquals(new File(usb, "42"), new File(mgr.getBackupSource(42L, 43L).getManifestMgr().getManifestPath()));
		// For the source keyed by 42 on both sides, the same guid folder sits under the main
		// manifest folder instead, apart from the child's copy.
		assertEquals(new File(manifest, "42"), new File(mgr.getBackupSource(42L, 42L).getManifestMgr().getManifestPath()));
	}
}
