/*
 * Decides retention from two settings: a cap on versions per file and how long a file's delete is
 * kept. getVersionsToRemove sorts a copy of the history newest first and cuts it after the cap.
 * shouldRemovedDeletedFile measures the age of the delete version against the current clock.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the newest numVersions versions of each file (all of them when unlimited), and a deleted
 * file for keepDeletedMinutes after its delete; with keepDeleted off, a deleted file goes at the
 * next maintenance.
 */
public class BasicNumVersionsRetentionPolicy extends RetentionPolicy {
	private static final long serialVersionUID = -7003940617186330214L;

	private final boolean unlimitedVersions;
	private final int numVersions;
	private final boolean keepDeleted;
	private final int keepDeletedMinutes;

	public BasicNumVersionsRetentionPolicy(boolean unlimitedVersions, int numVersions, boolean keepDeleted,
			int keepDeletedMinutes) {
		this.unlimitedVersions = unlimitedVersions;
		this.numVersions = numVersions;
		this.keepDeleted = keepDeleted;
		this.keepDeletedMinutes = keepDeletedMinutes;
	}

	@Override
	public boolean shouldRemovedDeletedFile(SecureFileVersion fileVersion) {
		if (!fileVersion.getVersion().isDeleted()) {
			return false;
		}
		// When keepDeleted is false the minutes are ignored, and any delete is removed at once.
		if (!keepDeleted) {
			return true;
		}
		long deletedFor = System.currentTimeMillis() - fileVersion.getVersion().getTimestamp();
		// The 60L makes the product long. For example, 60 minutes gives 3,600,000 ms, so a delete
		// 3,600,001 ms old is removed and one exactly 3,600,000 ms old is kept.
		return deletedFor > keepDeletedMinutes * 60L * 1000L;
	}

	@Override
	public Collection<VersionData> getVersionsToRemove(FileHistory fileHistory) {
		List<VersionData> versions = new ArrayList<VersionData>(fileHistory.getAllVersionDatas());
		// A numVersions of zero or below still keeps one version, so the newest is never removed.
		int keep = Math.max(1, numVersions);
		if (unlimitedVersions || versions.size() <= keep) {
			return Collections.emptyList();
		}
		// newest first
		Collections.sort(versions, new Comparator<VersionData>() {
			public int compare(VersionData a, VersionData b) {
				return Long.compare(b.getTimestamp(), a.getTimestamp());
			}
		});
		// For example, with numVersions 3 and five versions, the two oldest are returned. The sort
		// is stable, so versions with equal timestamps keep their history order.
		return new ArrayList<VersionData>(versions.subList(keep, versions.size()));
	}

	@Override
	public String toString() {
		return "BasicNumVersionsRetentionPolicy[unlimitedVersions=" + unlimitedVersions + ", numVersions=" + numVersions
				+ ", keepDeleted=" + keepDeleted + ", keepDeletedMinutes=" + keepDeletedMinutes + "]";
	}
}
