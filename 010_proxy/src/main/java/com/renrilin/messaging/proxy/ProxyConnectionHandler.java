package com.renrilin.messaging.proxy;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Delegate connection handler for proxy connect. When we are notified that a proxy server is 'ready',
 * we send over the http proxy tunnel information; once the proxy is ready the real handler is used.
 */
public class ProxyConnectionHandler implements IConnectionHandler {
    /**
     * Stands in for the real handler until the tunnel exists. The real handler is not told of the
     * connection before then.
     */
    public static final Logger log = LoggerFactory.getLogger(ProxyConnectionHandler.class.getName());
    private final ILocation realLocation;
    private final IConnectionHandler delegate;
    /**
     * %s takes realLocation.getFullAddress().
     */
    final String proxyMsg = "\nCONNECT %s HTTP/1.1\n\n";

    public ProxyConnectionHandler(ILocation realLocation, IConnectionHandler delegate) {
        this.realLocation = realLocation;
        this.delegate = delegate;
    }

    @Override
    public void connected(IConnection connection) {
        // connected to the proxy
    }

    @Override
    public void ready(IConnection connection) {
        // configured for the proxy, send over tunnel instructions to get to real location
        String connect = String.format(proxyMsg, realLocation.getFullAddress());
        try {
            ByteBuffer byteBuf = ByteBuffer.wrap(connect.getBytes("UTF-8"));
            DataBuffer dataBuf = new DataBuffer(byteBuf);
            DataBufferList bufferList = new DataBufferList(new DataBuffer[] { dataBuf }, false, false);
            connection.write(bufferList);
        } catch(IOException e) {
            log.error("Failed to create proxy tunnel ["+connect+"]", e);
            // Rethrown unchecked because ready() cannot throw IOException.
            // UnsupportedEncodingException from getBytes is an IOException and lands here too.
            throw new DebugRuntimeException("Failed to create proxy tunnel ["+connect+"]", e);
        }

    }

    @Override
    public void disconnected(IConnection connection) {
        // Forwarded even before the tunnel exists, so the delegate can see a disconnect without a
        // prior connected().
        delegate.disconnected(connection);
    }

    public void proxyReady(IConnection connection) {
        // Same order as a direct connection: connected first, then ready.
        delegate.connected(connection);
        delegate.ready(connection);
    }
}
