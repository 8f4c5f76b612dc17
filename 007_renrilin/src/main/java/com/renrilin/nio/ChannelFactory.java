package com.renrilin.nio;

import com.renrilin.net.SocketFactory;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Creates and initializes SocketChannels for use with the C42 nio
 * stack.
 *
 */
public class ChannelFactory extends SocketFactory {
    // anything created by this factory is automatically in non-blocking mode for use by the nio stack (duh).
    private final boolean blocking = false;

    /**
     * Open, initialize, and return a new SocketChannel.
     */
    public SocketChannel socketChannel() throws IOException {
        SocketChannel sc = SocketChannel.open();
        init(sc);

        // call the base method to init the peer socket
        super.init(sc.socket());

        return sc;
    }

    /**
     * Open, initialize, and return a new ServerSocketChannel.
     */
    public ServerSocketChannel serverSocketChannel() throws IOException {
        ServerSocketChannel ssc = ServerSocketChannel.open();
        init(ssc);

        // call the base method to init the peer socket
        super.init(ssc.socket());

        return ssc;
    }

    /**
     * Initialize the passed socket based on settings and blocking mode.
     * @param channel The SocketChannel to init
     * @throws IOException If problems configuring blocking / non-blocking mode.
     */
    public void init(SocketChannel channel) throws IOException {
        channel.configureBlocking(blocking);
    }

    /**
     * Initialize the passed socket based on settings and blocking mode.
     * 
     * @param channel The ServerSocketChannel to init
     * @throws IOException If problems configuring blocking / non-blocking mode.
     */
    public void init(ServerSocketChannel channel) throws IOException {
        channel.configureBlocking(blocking);
    }
}
