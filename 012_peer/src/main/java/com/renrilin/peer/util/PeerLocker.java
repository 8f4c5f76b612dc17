/*
 * Keeps one shared Lock per peer id in a map, creating it on first request, so threads can wait on
 * it and be woken with a result.
 */
package com.renrilin.peer.util;

import java.util.HashMap;
import java.util.Map;

public class PeerLocker{
	private final Map locker = new HashMap();

	private static String key(long peerGUID) {
		return "LOCK-"+peerGUID;
	}

	public Lock getLock(long peerGUID) {
		String key = key(peerGUID);
		// The check and insert share one lock so concurrent callers get the same Lock.
		synchronized(locker) {
			if (!locker.containsKey(key)) {
        		locker.put(key, new Lock());
			}
			return (Lock)locker.get(key);
		}
	}

	public Lock removeLock(long peerGUID) {
		String key = key(peerGUID);
		synchronized(locker) {
			return (Lock)locker.remove(key);
		}
	}

	public void notifyLock(long peerGUID, Object result) {
		// getLock creates a Lock if none exists.
		Lock lock = getLock(peerGUID);
		if (lock != null) {
			synchronized(lock) {
				// A null result leaves any earlier result in place.
				if (result != null)
					lock.setResult(result);
				lock.notifyAll();
			}
		}
	}

	public static class Lock { 
		private Object result; 
 
		public Object getResult() { return result; }
		public void setResult(Object result) { this.result = result; }
	}

}
