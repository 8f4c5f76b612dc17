package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A restore job as the side holding the archive runs it: each group's paths are given as file ids
 * (the archive knows files by id only), the selected top-level ones and the deselected ones below
 * them.
 */
public class SecureRestoreJob extends RestoreJob {
	private static final long serialVersionUID = -1620452689318856069L;

	private final ArrayList<SecureRestoreGroup> secureGroups = new ArrayList<SecureRestoreGroup>();

	public SecureRestoreJob(RestoreJob job) {
		super(job.getRestoreId(), job.getUserId(), job.getSourceId(), job.getTargetId());
		setRestorePath(job.getRestorePath());
		setOverwrite(job.isOverwrite());
		setValidate(job.isValidate());
		setAllVersions(job.isAllVersions());
		setLastRestoreFileId(job.getLastRestoreFileId());
		setOsUid(job.getOsUid());
		setOsGid(job.getOsGid());
		setIncludeDeleted(job.isIncludeDeleted());
		setResumeTime(job.getResumeTime());
		setCanceled(job.isCanceled());
		setLocalRestore(job.isLocalRestore());
		setDataPassword(job.getDataPassword());
		setNumFilesToRestore(job.getNumFilesToRestore());
		setNumBytesToRestore(job.getNumBytesToRestore());
		setNumFilesRestored(job.getNumFilesRestored());
		setNumBytesRestored(job.getNumBytesRestored());
		if (job.isCompleted()) {
			setCompleted(true);
		}
		List<RestoreGroup> groups = job.getRestoreGroups();
		// the plain groups give a local restore its output paths
		addAllRestoreGroups(groups);
		for (RestoreGroup group : groups) {
			secureGroups.add(new SecureRestoreGroup(group.getPathSet(), group.getTimestamp()));
		}
	}

	public List<SecureRestoreGroup> getSecureRestoreGroups() {
		synchronized (secureGroups) {
			return new ArrayList<SecureRestoreGroup>(secureGroups);
		}
	}

	/**
	 * Whether a group loaded after the one in progress selects the file as one of its top-level
	 * files: that later group restores it (as of its own time), so the current one skips it.
	 */
	public boolean isSelectedInAnotherGroup(FileId fileId) {
		synchronized (secureGroups) {
			int current = -1;
			for (int i = 0; i < secureGroups.size(); i++) {
				if (secureGroups.get(i).isInProgress()) {
					current = i;
				}
			}
			for (int i = current + 1; i < secureGroups.size(); i++) {
				if (secureGroups.get(i).isTopLevel(fileId)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected void toString(StringBuilder b) {
		super.toString(b);
		b.append(", secureGroups=").append(secureGroups);
	}

	/**
	 * One group of the job by file id, restored as of its timestamp.
	 */
	public static class SecureRestoreGroup implements Serializable {
		private static final long serialVersionUID = 4305212637436935302L;

		private final long timestamp;
		private final ArrayList<FileId> topLevelFileIds;
		private final HashSet<FileId> deselectedFileIds = new HashSet<FileId>();
		private boolean inProgress;

		public SecureRestoreGroup(PathSet pathSet, long timestamp) {
			this.timestamp = timestamp;
			this.topLevelFileIds = new ArrayList<FileId>(pathSet.getTopLevelFileIds());
			for (Path path : pathSet.getAllPaths()) {
				if (!path.isSelected()) {
					deselectedFileIds.add(path.getFileId());
				}
			}
		}

		public long getTimestamp() {
			return timestamp;
		}

		public List<FileId> getTopLevelFileIds() {
			return Collections.unmodifiableList(topLevelFileIds);
		}

		public boolean isTopLevel(FileId fileId) {
			return topLevelFileIds.contains(fileId);
		}

		/**
		 * Whether the file was deselected in this group; its whole subtree is then left out.
		 */
		public boolean isNotSelected(FileId fileId) {
			return deselectedFileIds.contains(fileId);
		}

		/**
		 * Marks this group as the one being loaded.
		 */
		public void setInProgress() {
			inProgress = true;
		}

		public boolean isInProgress() {
			return inProgress;
		}

		@Override
		public String toString() {
			return "SecureRestoreGroup[timestamp=" + timestamp + ", #topLevel=" + topLevelFileIds.size()
					+ ", #deselected=" + deselectedFileIds.size() + (inProgress ? ", IN PROGRESS" : "") + "]";
		}
	}
}
