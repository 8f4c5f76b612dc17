package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;

/**
 * One end of a socket connection run by a Factory. State 0 means not (yet) connected; 1 is a
 * connection accepted by a listener (local), 2 one opened to a remote address.
 */
public interface IConnection {

	/**
	 * Completes connecting (for a plain connection: finishes the channel's pending connect).
	 */
	public void connect() throws IOException;

	public byte getState();

	public void setState(byte state);

	/**
	 * Queues the buffers for writing, waiting while the send queue is full.
	 */
	public void write(DataBufferList dataBufferList) throws IOException;

	/**
	 * Reads what the channel has now.
	 * 
	 * @return the number of bytes read
	 */
	public int read() throws IOException;

	/**
	 * The item being written, or null when there is nothing to write.
	 */
	public DataBufferList getDataBufferList() throws IOException;

	public Context getContext();

	public void setContext(Context context);

	public void close();

	public long getLastReadTime();

	public void setLastReadTime(long lastReadTime);

	public long getLastWriteTime();

	public void setLastWriteTime(long lastWriteTime);

	public double getReadRateInBytesPerSec();

	public double getAverageReadRateInBytesPerSec();

	public double getWriteRateInBytesPerSec();

	public double getAverageWriteRateInBytesPerSec();
}
