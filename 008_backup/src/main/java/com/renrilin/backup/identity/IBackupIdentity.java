/*
 * Extends Identity with queries for the backup role an identity plays, plus paired getters and
 * setters for per-identity backup settings. The allotment is set together with a flag saying
 * whether it covers all related identities.
 */
package com.renrilin.backup.identity;

public interface IBackupIdentity extends Identity {
	public boolean isHosted();

	public boolean isTarget();

	public boolean isSource();

	public int getNumVersions();

	public void setNumVersions(int n);

	public long getResumeTime();

	public void setResumeTime(long t);

	public String getManifestPath();

	public void setManifestPath(String manifestPath);

	public long getAllotted();

	public boolean isAllottedForAllRelated();

	public void setAllotted(long allotted, boolean allottedForAllRelated);

	public Long getParentGuid();

	public boolean isChild();

	/** The user owning the computer. */
	public int getUserId();
}
