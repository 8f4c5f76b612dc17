package com.renrilin.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Runs a selector on its own thread and lets other threads register channels and change their
 * interest ops safely.
 */
public interface ISelectorEngine {

	public void start();

	public void stop();

	public boolean isRunning();

	public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException;

	public boolean addInterestOp(SelectionKey key, int op);

	public boolean removeInterestOp(SelectionKey key, int op);
}
