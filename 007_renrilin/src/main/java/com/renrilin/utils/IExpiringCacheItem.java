package com.renrilin.utils;

/**
 * A value in an ExpiringCache that wants to know when it expires.
 */
public interface IExpiringCacheItem {

	/**
	 * Called when the cache drops the item because it expired.
	 */
	public void expiredEvent();
}
