package com.renrilin.utils;

/**
 * Pooling contract: objects that are not thread safe hand out fresh copies of themselves, so each
 * user can work with its own instance.
 */
public class Pool {

	private Pool() {
	}

	public interface Poolable {
		/**
		 * @return a new instance equivalent to this one, sharing no mutable state with it
		 */
		public Object getCopy();
	}
}
