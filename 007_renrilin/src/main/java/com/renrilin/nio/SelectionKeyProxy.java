/*
 * Wraps one selection key and sends each interest change through the selector engine rather than
 * setting interest ops on the key itself; only cancelKey acts on the key directly.
 */
package com.renrilin.nio;

import java.nio.channels.SelectionKey;

public class SelectionKeyProxy implements ISelectionKeyProxy {
	private final ISelectorEngine engine;
	private final SelectionKey key;

	public SelectionKeyProxy(ISelectorEngine engine, SelectionKey key) {
		this.engine = engine;
		this.key = key;
	}

	public SelectionKey getKey() {
		return key;
	}

	public void addReadInterest() {
		engine.addInterestOp(key, SelectionKey.OP_READ);
	}

	public void removeReadInterest() {
		engine.removeInterestOp(key, SelectionKey.OP_READ);
	}

	public void addWriteInterest() {
		engine.addInterestOp(key, SelectionKey.OP_WRITE);
	}

	public void removeWriteInterest() {
		engine.removeInterestOp(key, SelectionKey.OP_WRITE);
	}

	public void removeConnectInterest() {
		engine.removeInterestOp(key, SelectionKey.OP_CONNECT);
	}

	public void cancelKey() {
		key.cancel();
	}

	@Override
	public String toString() {
		// Interest ops are read only for a valid key, because a cancelled key throws on
		// interestOps; -1 stands for an invalid key.
		return "SelectionKeyProxy[valid=" + key.isValid() + ", ops=" + (key.isValid() ? key.interestOps() : -1) + "]";
	}
}
