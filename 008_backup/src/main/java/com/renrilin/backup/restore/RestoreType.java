package com.renrilin.backup.restore;

/**
 * Who a restore job is for: CLIENT is a restore asked for on a client computer.
 */
public enum RestoreType {
	CLIENT
}
