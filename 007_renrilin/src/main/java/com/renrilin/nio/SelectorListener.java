package com.renrilin.nio;

import java.util.Set;

/**
 * Handles the keys a SelectorEngine's selector selected; called on the engine's thread.
 */
public interface SelectorListener {

	@SuppressWarnings("rawtypes")
	public void processKeys(Set keys);
}
