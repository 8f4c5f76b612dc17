/*
 * Visits each computer directory directly under a partition directory and, for every one that
 * holds a cpfmf file, gets a ManifestManager through getInstance and then calls closeFiles and
 * release on it. The per-computer work is limited to that construction and release, and a computer
 * is counted as migrated only when all three calls return without throwing. Directory names must
 * be 15 or more digits because they are parsed as the guid.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.logging.Format42;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MigrationUtility {
	private static final Logger log = Logger.getLogger(MigrationUtility.class.getName());

	public MigrationUtility() {
	}

	public void migrateRepository(File partitionDir) {
		// Stats are local to each call and are only logged at the end.
		Stats stats = new Stats();
		if (!partitionDir.isDirectory()) {
			log.warning("Partition is not a directory! " + partitionDir);
			return;
		}
		Stopwatch st = new Stopwatch();
		log.info("Starting migration for partitionDir=" + partitionDir);
		for (File computerDir : partitionDir.listFiles()) {
			if (!computerDir.isDirectory()) {
				continue;
			}
			if (!Pattern.matches("\\d{15,}", computerDir.getName())) {
				log.log(Level.INFO, "This is not a computer backup repository root: " + computerDir.getAbsolutePath());
				continue;
			}

			try {
				long guid = Long.valueOf(computerDir.getName()).longValue();
				String fmfPath = computerDir.getAbsolutePath() + "/" + "cpfmf";
				// Directories without a cpfmf file are skipped without a log line and are not
				// counted.
				if (new File(fmfPath).exists()) {
					ManifestManager mgr = ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class, computerDir
							.getAbsolutePath(), guid, 42L, false, false, ".", 4242538496L));
					mgr.closeFiles();
					mgr.release();
					// Reached only if getInstance, closeFiles and release all succeed; any throw
					// is logged below and the loop moves on to the next directory.
					stats.computersMigrated += 1L;
				}
			} catch (Throwable e) {
				log.log(Level.WARNING, "Exception opening manifest mgr for computerDir=" + computerDir + ", " + e, e);
			}
		}
		log.info("DONE with migration for partitionDir=" + partitionDir + ", time(ms)=" + st.stop() + ", stats=" + stats);
	}

	public static class Stats {
		private long computersMigrated;

		public String toString() {
			return "computersMigrated=" + this.computersMigrated;
		}
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: java " + MigrationUtility.class.getName() + " <partitionDir>");
			System.exit(0);
		}
		Format42.start(Level.FINE);
		File partitionDir = new File(args[0]);
		new MigrationUtility().migrateRepository(partitionDir);
	}
}
