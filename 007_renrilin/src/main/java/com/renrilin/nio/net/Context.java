/*
 * Binds one channel, either a client SocketChannel or a listening ServerSocketChannel, to its
 * selection key proxy, its connection, its handler and a per-context IOCounter. open tells the
 * handler the channel is connected, asks for read interest and then signals ready. close only
 * tells the handler about the disconnect. reset cancels the key and closes the sockets, the
 * channels and the connection. The interest methods forward to the key proxy and only log a
 * warning when no key is set, which is the case before setSelectionKey and after reset.
 */
package com.renrilin.nio.net;

import com.renrilin.net.IOCounter;
import com.renrilin.nio.ISelectionKeyProxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Context {
    private final static Logger log = Logger.getLogger(Context.class.getName());
    private IConnectionHandler handler;
    private IConnection connection;

    private final IOCounter ioCounter = new IOCounter();
    private ServerSocketChannel serverChannel;
    private SocketChannel channel;
    private ISelectionKeyProxy selectionKey;

    private IOException failureException;

    /**
     * The constructor is private, so contexts are made only through the instance factories.
     */
    private Context() {
    }

    public static Context instance() throws InstantiationException {
        return new Context();
    }

    public static Context instance(IConnection connection) throws InstantiationException {
        // The context is created before the null check, and the check throws
        // InstantiationException when connection is null, so no context with a null connection is
        // returned.
        Context ctxt = instance();
        if (connection == null) {
            throw new InstantiationException("Connection cannot be null");
        } else {
            ctxt.connection = connection;
        }
        return ctxt;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public void setChannel(final SocketChannel channel) {
        this.channel = channel;
    }

    /**
     * Package-private, so the server channel is set and read only from this package.
     */
    ServerSocketChannel getServerChannel() {
        return serverChannel;
    }

    void setServerChannel(ServerSocketChannel serverChannel) {
        this.serverChannel = serverChannel;
    }

    public void setSelectionKey(ISelectionKeyProxy selectionKey) {
        this.selectionKey = selectionKey;
    }

    public IConnection getConnection() {
        return connection;
    }

    public void setConnection(IConnection connection) {
        this.connection = connection;
    }

    public IConnectionHandler getHandler() {
        return handler;
    }

    public void setHandler(final IConnectionHandler hdlr) {
        this.handler = hdlr;
    }

    /**
     * Reset to a virgin state
     */
    public synchronized void reset() {
        // The outer catch logs any runtime failure, so reset never throws to its caller.
        try {
            if (selectionKey != null) {
                // Interest is removed before the key is cancelled. Afterwards the key is set to
                // null, so any later interest calls only log a warning.
                removeReadInterest();
                removeWriteInterest();
                selectionKey.cancelKey();
                selectionKey = null;
            }

            if (channel != null) {
                try {
                    // Each shutdown or close step has its own try, so one failure does not skip
                    // the rest; for example, Socket.shutdownOutput throws on an unconnected
                    // socket, and the socket and channel are still closed after that.
                    channel.socket().shutdownOutput();
                } catch (IOException e) {
                }

                try {
                    channel.socket().shutdownInput();
                } catch (IOException e) {
                }

                try {
                    channel.socket().close();
                } catch (IOException e) {
                }

                try {
                    channel.close();
                } catch (IOException e) {
                }

                channel = null;
                // close the connection along with the channel
                if (connection != null) {
                    // The connection is closed only when a client channel was present; resetting a
                    // context that holds only a server channel leaves the connection as it is.
                    connection.close();
                }

            }
            if (serverChannel != null) {
                try {
                    serverChannel.socket().close();
                } catch (IOException e) {
                }

                try {
                    serverChannel.close();
                } catch (IOException e) {
                }

                serverChannel = null;
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Context.reset() Exception " + e + ", " + this, e);
        }
    }

    /**
     * Notify the handler that the connection was disconnected.
     */
    public void close() {
        try {
            // Both a handler and a connection are needed. This method releases no sockets, and any
            // exception from the handler is logged and not thrown.
            if (handler != null && connection != null) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Context.close() called. Disconnect. " + this);
                }
                handler.disconnected(connection);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception closing context", e);
        }
    }

    /**
     * Call to indicate an attempted connection is complete.
     */
    public synchronized void open() {
        // With no handler, nothing happens, not even a read-interest request. Otherwise ready is
        // called only after read interest has been requested.
        if (handler != null) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("Context.open() called. Connect, add read interest, and notify as ready. " + this);
            }
            handler.connected(connection);
            addReadInterest();
            handler.ready(connection);
        }
    }

    public void addWriteInterest() {
        if (selectionKey != null) {
            selectionKey.addWriteInterest();
        } else {
            log.warning("No selection key for addWriteInterest - context=" + this);
        }
    }

    public void removeWriteInterest() {
        if (selectionKey != null) {
            selectionKey.removeWriteInterest();
        } else {
            log.warning("No selection key for removeWriteInterest - context=" + this);
        }
    }

    public void addReadInterest() {
        if (selectionKey != null) {
            selectionKey.addReadInterest();
        } else {
            log.warning("No selection key for addReadInterest - context=" + this);
        }
    }

    public void removeReadInterest() {
        if (selectionKey != null) {
            selectionKey.removeReadInterest();
        } else {
            log.warning("No selection key for removeReadInterest - context=" + this);
        }
    }

    public void removeConnectInterest() {
        if (selectionKey != null) {
            selectionKey.removeConnectInterest();
        } else {
            log.warning("No selection key for removeConnectInterest - context=" + this);
        }
    }

    public IOCounter getIoCounter() {
        return ioCounter;
    }

    public synchronized IOException getFailureException() {
        return failureException;
    }

    /**
     * Synchronized with the getter, so a failure recorded on one thread can be seen by a thread
     * that checks it later.
     */
    public synchronized void setFailureException(IOException failureException) {
        this.failureException = failureException;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Context@").append(this.hashCode()).append("[");
        {
            // Fields are copied to locals first, so a reset that nulls them at the same time
            // cannot cause a NullPointerException between the check and the use.
            SocketChannel channel = this.channel;
            if (channel != null) {
                Socket socket = channel.socket();
                if (socket != null) {
                    buffer.append(socket.getLocalSocketAddress()).append("->").append(socket.getRemoteSocketAddress());
                }
            }
        }
        {
            ServerSocketChannel serverChannel = this.serverChannel;
            if (serverChannel != null) {
                ServerSocket socket = serverChannel.socket();
                if (socket != null) {
                    buffer.append(", listen=").append(socket.getLocalSocketAddress());
                }
            }
        }
        buffer.append("]");
        return buffer.toString();
    }
}
