package com.renrilin.config;

/**
 * A ConfigSet member that knows its key: members comparing as 0 are the same member.
 */
public interface ConfigComparable<T> extends Comparable<T> {

	/**
	 * @return false while the key is unset, in which case compareTo must not be called
	 */
	public boolean isComparableValid();
}
