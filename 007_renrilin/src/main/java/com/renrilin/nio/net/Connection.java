/*
 * Holds the outbound side of one connection: a send queue of buffer lists, the list currently
 * being drained, a state byte and last read and write times. Callers queue data through write,
 * which refuses unless the state is nonzero and the Context's channel is open. The sending side
 * pulls data through getDataBufferList, which keeps handing back the same list until it has no
 * bytes left and then takes the next one from the queue. After close, getDataBufferList returns
 * null and the queue is closed. Rate figures come from the Context's IOCounter, so they read 0
 * until setContext has been called.
 */
package com.renrilin.nio.net;

import com.renrilin.net.IOCounter;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Connection implements IConnection {
    public static final Logger log = Logger.getLogger(Connection.class.getName());
    /**
     * Zero is the unusable state: write throws DisconnectedException while it is 0, so setState
     * must give a nonzero value before anything can be queued.
     */
    private byte state = 0;
    private Context context;

    private final SendBufferQueue bufferQueue;
    /**
     * The list now being sent; it is kept across getDataBufferList calls until it has no remaining
     * bytes, and close drops it.
     */
    private DataBufferList dataBufferList;
    private boolean closed;

    // Timestamps of the last time we read or wrote on this connection.
    // They are initialized to the time of the creation of this connection.
    private long lastReadTime = System.currentTimeMillis();
    private long lastWriteTime = System.currentTimeMillis();
    /**
     * Time of the last "Nothing to write" log line, used to limit that message to about one per 10
     * ms.
     */
    private long lastNothingToWrite;

    public Connection() {
        // The queue is created with 1024 * 1280 = 1,310,720 as its size argument;
        // setOutboundMessageBufferSize can change this later.
        bufferQueue = new SendBufferQueue(this, 1024 * 1280);
    }

    public final void setOutboundMessageBufferSize(int sizeInBytes) {
        bufferQueue.setMaxSize(sizeInBytes);
    }

    public final byte getState() {
        return state;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns false when there is no context or no channel, so write treats a connection that was
     * never bound the same as a closed one.
     */
    private final boolean isChannelOpen() {
        if (context != null) {
            SocketChannel channel = context.getChannel();
            if (channel != null) {
                return channel.isOpen();
            }
        }
        return false;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    public void write(DataBufferList buffer) throws IOException {
        write(buffer, true);
    }

    /**
     * Finishes the pending connect of the channel; the channel is connected afterwards unless the
     * connect is still in progress.
     */
    public void connect() throws IOException {
        SocketChannel channel = context != null ? context.getChannel() : null;
        if (channel == null) {
            throw new DisconnectedException("No channel to connect! " + this);
        }
        // The boolean from finishConnect is discarded, so this method returns normally even when a
        // non-blocking connect is still pending.
        channel.finishConnect();
    }

    public final boolean write(DataBufferList buffers, boolean waitIfFull) throws IOException {
        // only queue when the state is set and the channel is open
        if (state == 0 || !isChannelOpen()) {
            throw new DisconnectedException("The connection is closed! Ignoring outbound buffer request! " + this);
        } else {
            boolean added = true;
            try {
                // The queue's ClosedException becomes a DisconnectedException, the same exception
                // that is thrown for a zero state or a closed channel.
                added = bufferQueue.enqueue(buffers, waitIfFull);
            } catch (SendBufferQueue.ClosedException e) {
                throw new DisconnectedException("write(): Send buffer queue is closed - " + e);
            }
            
            return added;
        }
    }

    public void close() {
        // The channel is left open here; Context.reset closes the channel first and then calls
        // this method.
        this.closed = true;
        bufferQueue.close();
        dataBufferList = null;
        
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Connection closed - " + this);
        }
    }

    public final IOCounter getIoCounter() {
        return context != null ? context.getIoCounter() : null;
    }

    public final DataBufferList getDataBufferList() throws IOException {
        if (closed) {
            return null;
        }
        
        // Example: a list with 0 bytes remaining is replaced by bufferQueue.getNext(), and if the
        // queue is empty the field becomes null, which the caller sees as nothing to send.
        if (this.dataBufferList == null || !dataBufferList.hasRemaining()) {
            dataBufferList = bufferQueue.getNext();
            if (dataBufferList == null && log.isLoggable(Level.FINEST)) {
                long now = System.currentTimeMillis();
                long duration = now - lastNothingToWrite;
                if (duration > 10) { //throttle this
                    lastNothingToWrite = now;
                    log.finest("---------------- Nothing to write dur=" + duration + "," + context);
                }
            }
        }

        return dataBufferList;
    }

    public final double getReadRateInBytesPerSec() {
        // Checking context alone is enough here, because Context always returns its own non-null
        // IOCounter.
        return context != null ? getIoCounter().getReadCounter().getRate() : 0;
    }

    public final double getAverageReadRateInBytesPerSec() {
        return context != null ? getIoCounter().getReadCounter().getAverageRate() : 0;
    }

    public final double getWriteRateInBytesPerSec() {
        return context != null ? getIoCounter().getWriteCounter().getRate() : 0;
    }

    public final double getAverageWriteRateInBytesPerSec() {
        return context != null ? getIoCounter().getWriteCounter().getAverageRate() : 0;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Connection[");
        // super.hashCode() calls Object's hashCode directly, so a subclass that overrides hashCode
        // does not change the identity shown here.
        buffer.append(super.hashCode());
        buffer.append(", state=" + state);
        buffer.append(", context = ").append(context);
        buffer.append(", ").append(bufferQueue);
        buffer.append("]");
        return buffer.toString();
    }
}
