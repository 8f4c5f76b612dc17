package com.renrilin.nio;

import java.nio.channels.SelectionKey;

/**
 * A registered channel's selection key, whose interest ops are changed through its selector
 * engine.
 */
public interface ISelectionKeyProxy {

	public SelectionKey getKey();

	public void addReadInterest();

	public void removeReadInterest();

	public void addWriteInterest();

	public void removeWriteInterest();

	public void removeConnectInterest();

	public void cancelKey();
}
