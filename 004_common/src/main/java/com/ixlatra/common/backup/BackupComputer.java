/*
 * Wraps a Computer as a backup identity, so one object can be used both as an IBackupIdentity and
 * as an IComputer. Identity and computer queries are forwarded to the wrapped Computer, with
 * isHosted answered through isCpc. Backup-specific state (manifest path, allotted amount and its
 * scope flag, version count and resume time) lives only in this wrapper, with plain getters and
 * setters. The identity key is the computer's GUID in decimal text. No member is synchronized, so
 * callers sharing an instance across threads must coordinate access themselves.
 */
package com.ixlatra.common.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Properties;

public class BackupComputer implements IBackupIdentity, IComputer, Serializable {
    private static final long serialVersionUID = 7635643737652531579L;

    /**
     * Wrapped computer; it is final and never null-checked, so every delegating method requires
     * the constructor to receive a non-null Computer.
     */
    private final Computer computer;
    private String manifestPath;
    private long allotted;
    /**
     * Starts true and is changed only together with allotted through setAllotted, so the amount
     * and its scope are always set as a pair.
     */
    private boolean allottedForAllRelated = true;
    private int numVersions;
    /**
     * Stays 0 until setResumeTime is called.
     */
    private long resumeTime;

    public BackupComputer(final Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    @Override
    public String getKey() {
        // Concatenating with an empty string turns the long GUID into its decimal text, e.g. GUID
        // 42 gives the key "42".
        return "" + getGuid();
    }

    @Override
    public boolean isSource() {
        return computer.isSource();
    }

    @Override
    public boolean isTarget() {
        return computer.isTarget();
    }

    public long getAllotted() {
        return allotted;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    /**
     * Sets the amount and whether it applies to all related identities in one call; there is no
     * separate setter for the flag.
     */
    public void setAllotted(final long allotted, final boolean allRelated) {
        this.allotted = allotted;
        allottedForAllRelated = allRelated;
    }

    public boolean isAllottedForAllRelated() {
        return allottedForAllRelated;
    }

    public void setManifestPath(final String manifestPath) {
        this.manifestPath = manifestPath;
    }

    /*
     * IComputer methods
     */

    @Override
    public long getGuid() {
        return computer.getGuid();
    }

    @Override
    public Long getParentGuid() {
        return computer.getParentGuid();
    }

    @Override
    public boolean isChild() {
        return computer.isChild();
    }

    @Override
    public String getAddress() {
        return computer.getAddress();
    }

    @Override
    public String getFullAddress() {
        return computer.getFullAddress();
    }

    @Override
    public int getPort() {
        return computer.getPort();
    }

    public int getNumVersions() {
        return numVersions;
    }

    public void setNumVersions(final int numVersions) {
        this.numVersions = numVersions;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(final long resumeTime) {
        this.resumeTime = resumeTime;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // Output has the form short class name, "@", identity hash, then bracketed fields; guid,
        // name, userId, target, isAvailableTarget and source come from the wrapped Computer, the
        // rest from this wrapper's own fields.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("guid=").append(getGuid());
        buffer.append(", name=").append(getComputer().getName());
        buffer.append(", userId=").append(getComputer().getUserId());
        buffer.append(", target=").append(getComputer().isTarget());
        buffer.append(", isAvailableTarget=").append(getComputer().isAvailableTarget());
        buffer.append(", source=").append(getComputer().isSource());
        buffer.append(", resumeTime=").append(getResumeTime());
        buffer.append(", manifestPath=").append(getManifestPath());
        buffer.append(", allotted=").append(getAllotted());
        buffer.append(", allottedForAllRelated=").append(isAllottedForAllRelated());
        buffer.append(", numVersions=").append(getNumVersions());
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public String getName() {
        return computer.getName();
    }

    @Override
    public Properties getProperties() {
        return computer.getProperties();
    }

    @Override
    public int getUserId() {
        return computer.getUserId();
    }

    @Override
    public boolean isAvailableTarget() {
        return computer.isAvailableTarget();
    }

    @Override
    public boolean isConnected() {
        return computer.isConnected();
    }

    @Override
    public boolean isHosted() {
        // Hosted status is defined as the CPC status, so isHosted and isCpc always agree.
        return isCpc();
    }

    @Override
    public boolean isDeleted() {
        return computer.isDeleted();
    }

    @Override
    public boolean isCpc() {
        return computer.isCpc();
    }

    @Override
    public boolean isOwn() {
        return computer.isOwn();
    }

    @Override
    public boolean isSelf() {
        return computer.isSelf();
    }

}
