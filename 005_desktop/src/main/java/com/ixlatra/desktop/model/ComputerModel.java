package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Store the information about a computer involved in the relationship.
 * 
 * It is just a wrapper now that will always get all of its information from the computer.
 */
public class ComputerModel extends Model implements IComputer, Comparable<ComputerModel> {

	// The actual computer object being represented
	private Computer computer;

	// the collection of computers that this computer can restore to
	private final Set<Long> restoreTargets = new HashSet<Long>();

	public ComputerModel() {
		super();
	}

	public ComputerModel(Computer computer) {
		super();
		this.computer = computer;
	}

	// /////////////////////
	// Computer Delegates
	// /////////////////////

	@Override
	public String getName() {
		// Every delegate in this section falls back to null, 0, false, NONE or an empty Properties
		// while no Computer is set.
		return (this.computer != null ? this.computer.getName() : null);
	}

	/**
	 * An empty or missing name falls back to the address, which may itself be null.
	 */
	public String getDisplayName() {
		if (!LangUtils.hasValue(getName())) {
			return getAddress();
		} else {
			return getName();
		}
	}

	@Override
	public String getAddress() {
		return (this.computer != null ? this.computer.getAddress() : null);
	}

	@Override
	public String getFullAddress() {
		return (this.computer != null ? this.computer.getFullAddress() : null);
	}

	public String getPublicFullAddress() {
		// Returns null rather than an empty string when there is no public location or its address
		// has no value.
		return (this.computer != null && this.computer.getPublicLocation() != null && LangUtils
				.hasValue(this.computer.getPublicLocation().getFullAddress()) ? this.computer.getPublicLocation()
				.getFullAddress() : null);
	}

	@Override
	public int getPort() {
		return (this.computer != null ? this.computer.getPort() : 0);
	}

	@Override
	public Properties getProperties() {
		return (this.computer != null ? this.computer.getProperties() : new Properties());
	}

	@Override
	public long getGuid() {
		return (this.computer != null ? this.computer.getGuid() : 0);
	}

	public Long getParentGuid() {
		return (this.computer != null ? this.computer.getParentGuid() : 0);
	}

	public boolean isChild() {
		return (this.computer != null ? this.computer.isChild() : false);
	}

	@Override
	public int getUserId() {
		return (this.computer != null ? this.computer.getUserId() : 0);
	}

	@Override
	public boolean isSource() {
		return (this.computer != null ? this.computer.isSource() : false);
	}

	@Override
	public boolean isTarget() {
		return (this.computer != null ? this.computer.isTarget() : false);
	}

	@Override
	public boolean isAvailableTarget() {
		// The local computer never counts as an available target, whatever the Computer reports.
		return (this.computer != null ? !this.computer.isSelf() && this.computer.isAvailableTarget() : false);
	}

	public long getOfferedBytesOnTarget() {
		return (this.computer != null ? this.computer.getOfferedBytesOnTarget() : 0);
	}

	public void setConnectedTimeInMillis(long connectedTimeInMillis) {
		// Setters are silently ignored while the model is empty.
		if (!isEmpty()) {
			this.computer.setConnectedTimeInMillis(connectedTimeInMillis);
		}
	}

	@Override
	public DisconnectedCode getDisconnectedCode() {
		return (this.computer != null ? this.computer.getDisconnectedCode() : DisconnectedCode.NONE);
	}

	@Override
	public void setDisconnectedCode(DisconnectedCode dcode) {
		if (!isEmpty()) {
			this.computer.setDisconnectedCode(dcode);
		}
	}

	@Override
	public long getReconnectTime() {
		return (this.computer != null ? this.computer.getReconnectTime() : 0);
	}

	@Override
	public void setReconnectTime(long time) {
		if (!isEmpty()) {
			this.computer.setReconnectTime(time);
		}
	}

	@Override
	public boolean isDeleted() {
		return (this.computer != null ? this.computer.isDeleted() : false);
	}

	// ///////////////////////
	// ComputerModel Specific
	// ///////////////////////

	public boolean isConnected() {
		return (this.computer != null && this.computer.isConnected());
	}

	public long getConnectedTimeInMillis() {
		return isEmpty() ? 0 : this.computer.getConnectedTimeInMillis();
	}

	/**
	 * Passing null makes the model empty again.
	 */
	public void setComputer(Computer computer) {
		this.computer = computer;
	}

	public boolean isSelf() {
		return this.computer != null && this.computer.isSelf() ? true : false;
	}

	public boolean isCpc() {
		return this.computer != null && this.computer.isCpc();
	}

	public String getFriendCode() {
		return (this.computer != null ? this.computer.getBackupCode() : null);
	}

	public boolean isOwn() {
		return (this.computer != null && this.computer.isOwn() ? true : false);
	}

	public Collection<Long> getRestoreTargets() {
		// copy contents so nothing is modified from outside this class
		return new ArrayList<Long>(this.restoreTargets);
	}

	public void addUsage(TargetComputerUsage usage) {
		// verify this is for our Computer
		assert usage.getSourceGuid() == this.computer.getGuid();
		// A set, so repeated usages for the same target are stored once.
		this.restoreTargets.add(usage.getTargetGuid());
	}

	public void clearUsages() {
		this.restoreTargets.clear();
	}

	/**
	 * Only a Model with the same guid compares as equal. Any other property is likely to change and thus swap position
	 * in the list. This could cause items to disappear and/or update as someone is trying to work with them.
	 */
	@Override
	public int compareTo(ComputerModel another) {
		// Order: self first, then targets, then cpc, then by name. For example, if this is self
		// and another is not, false.compareTo(true) gives -1, so this sorts first.
		if (another == null) {
			// top of list
			return 1;
		} else if (getGuid() == another.getGuid()) {
			// Two empty models both report guid 0 and so compare equal.
			return 0;
		}

		int compare;

		// self first
		compare = new Boolean(another.isSelf()).compareTo(Boolean.valueOf(isSelf()));
		if (compare != 0) {
			return compare;
		}

		// target second
		compare = new Boolean(another.isTarget()).compareTo(Boolean.valueOf(isTarget()));
		if (compare != 0) {
			return compare;
		}

		// c.p third
		compare = new Boolean(another.isCpc()).compareTo(Boolean.valueOf(isCpc()));
		if (compare != 0) {
			return compare;
		}

		// name fourth; a missing name sorts before any present one
		compare = (LangUtils.hasValue(getName()) ? getName() : "")
				.compareTo(LangUtils.hasValue(another.getName()) ? another.getName() : "");
		if (compare != 0) {
			return compare;
		}

		// fall back on identity hash codes
		return new Integer(hashCode()).compareTo(new Integer(another.hashCode()));
	}

	// /////////////////////
	// Misc Helpers
	// /////////////////////

	@Override
	public String toString() {
		if (this.computer != null) {
			return this.computer.toString();
		} else {
			return super.toString();
		}
	}

	public Computer getComputerObject() {
		return this.computer;
	}

	public boolean isEmpty() {
		return this.computer == null ? true : false;
	}

	public String getBackupCode() {
		return (this.computer != null ? this.computer.getBackupCode() : null);
	}

}
