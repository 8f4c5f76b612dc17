/*
 * Carries the outcome of a manifest comparison in a message of the IBackupTargetMessage kind: four
 * validity flags, the server's last block number, a sync timestamp and a replace flag, plus a flag
 * that cancels validating. Three constructors cover the cases: the full one sets all eight fields,
 * the seven-argument one builds a normal result with cancelValidating false, and the one-flag form
 * sets only the cancel flag.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * What the source found comparing manifests; or, built with the cancel flag alone, that validating is cancelled.
 */
public class ValidateManifestResultMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 2349934150849269989L;

	private boolean txValid;
	private boolean bmfValid;
	private boolean propsValid;
	private boolean pathsValid;
	private long serverLastBlockNum;
	private long syncTimestamp;
	private boolean replace;
	private boolean cancelValidating;

	public ValidateManifestResultMessage() {
	}

	public ValidateManifestResultMessage(boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid, long serverLastBlockNum, long syncTimestamp, boolean replace, boolean cancelValidating) {
		this.txValid = txValid;
		this.bmfValid = bmfValid;
		this.propsValid = propsValid;
		this.pathsValid = pathsValid;
		this.serverLastBlockNum = serverLastBlockNum;
		this.syncTimestamp = syncTimestamp;
		this.replace = replace;
		this.cancelValidating = cancelValidating;
	}

	public ValidateManifestResultMessage(boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid,
			long serverLastBlockNum, long syncTimestamp, boolean replace) {
		// Delegates with cancelValidating false, so a result built this way never asks to cancel.
		this(txValid, bmfValid, propsValid, pathsValid, serverLastBlockNum, syncTimestamp, replace, false);
	}

	/**
	 * Sets only cancelValidating; the four validity flags and replace stay false and both longs
	 * stay 0, so on such a message isTxValid, for example, returns false whatever the manifests
	 * hold.
	 */
	public ValidateManifestResultMessage(boolean cancelValidating) {
		this.cancelValidating = cancelValidating;
	}

	public boolean isTxValid() {
		return txValid;
	}

	public boolean isBmfValid() {
		return bmfValid;
	}

	public boolean isPropsValid() {
		return propsValid;
	}

	public boolean isPathsValid() {
		return pathsValid;
	}

	public long getServerLastBlockNum() {
		return serverLastBlockNum;
	}

	public long getSyncTimestamp() {
		return syncTimestamp;
	}

	public boolean isReplace() {
		return replace;
	}

	public boolean isCancelValidating() {
		return cancelValidating;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "txValid=" + txValid + ", " + "bmfValid=" + bmfValid + ", " + "propsValid=" + propsValid + ", " + "pathsValid=" + pathsValid + ", " + "serverLastBlockNum=" + serverLastBlockNum + ", " + "syncTimestamp=" + syncTimestamp + ", " + "replace=" + replace + ", " + "cancelValidating=" + cancelValidating + "]";
	}
}
