/*
 * Provides an IConnection that asks a PAC configuration which proxies to use for a target
 * location, tries each proxy in order through ConnectWorker, and falls back to connecting straight
 * to the target. connect must run first: either it or the worker sets currentConnection, and every
 * other IConnection method only forwards to that connection. Proxy attempts use a handler that
 * wraps the caller's handler, while direct attempts use the caller's handler itself.
 */
package com.renrilin.messaging.proxy;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.nio.HttpProxyConnection;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Context;
import com.renrilin.nio.net.Factory;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;
import com.renrilin.utils.AWorker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProxyAutoConfigConnection implements IConnection {
    public static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigConnection.class.getName());
    /**
     * Starts as an empty list, so if the PAC lookup throws in connect, the emptiness check sends
     * the connection straight to the real location.
     */
    private List<String> proxyServers = new ArrayList<String>();

    private final ILocation realLocation;
    private final IConnectionHandler messageHandler;
    private final IConnectionHandler proxyHandler;
    private final Factory connectionFactory;
    /**
     * Set by connect on the direct path or by ConnectWorker on the proxy path; each proxy attempt
     * replaces it, so it holds the latest attempt until the worker breaks out or falls back.
     */
    private IConnection currentConnection;
    private final ProxyAutoConfig pac;
    /**
     * Milliseconds allowed per proxy attempt; with the 100 ms poll in doWork, that is about 20
     * state checks before the attempt is cancelled.
     */
    private static final long CONNECT_TIMEOUT = 2000;

    public ProxyAutoConfigConnection(ILocation location, IConnectionHandler handler, Factory connectionFactory, ProxyAutoConfig proxyConfig) {
        this.realLocation = location;
        this.connectionFactory = connectionFactory;
        this.messageHandler = handler;
        // Proxy connections get this wrapper, which writes a CONNECT request for realLocation once
        // the proxy link is ready, while direct connections get the caller's handler unchanged.
        this.proxyHandler = new ProxyConnectionHandler(location, handler);
        this.pac = proxyConfig;
    }

    @Override
    public void connect() throws IOException {
    	log.debug("new proxy connect for:"+realLocation);
        try {
        	proxyServers = pac.getProxies(realLocation);
        } catch(Exception e) {
        	log.error("Failed to eval PAC file, skipping proxy connect", e);
        }

        // A non-empty list hands the attempts to ConnectWorker; an empty list, including one left
        // empty by a PAC failure, connects directly below.
        if(proxyServers.isEmpty() == false) {
            new ConnectWorker().start();
        } else {
            // connect to real location
            log.warn("No ProxyList available, connecting to real location:"+realLocation);
            InetSocketAddress remoteAddress = new InetSocketAddress(realLocation.getAddress(), realLocation.getPort());
            currentConnection = this.connectionFactory.connect(messageHandler, remoteAddress);
        }
    }

    class ConnectWorker extends AWorker {
        public ConnectWorker() {
            super("ProxyConnectWorker");
        }

        @Override
        protected void doWork() throws Throwable {
            // connect to the proxy servers until we get a connection
            long start = 0;
            long elapsed = 0;
            String proxyAddr = null;
            // Proxies are tried in the order the PAC result listed them, and the first one whose
            // state leaves 0 within the timeout is kept.
            Iterator<String> it = proxyServers.iterator();
            while(it.hasNext()) {
                // The clock restarts for each proxy, so every proxy gets its own CONNECT_TIMEOUT
                // budget instead of sharing one.
                start = System.currentTimeMillis();
                elapsed = 0;
                proxyAddr = it.next();
                ILocation proxyLocation = new Location(proxyAddr);
                log.debug("Attempting proxy connect:"+proxyAddr+"->"+realLocation.getFullAddress());
                try {
                    InetSocketAddress remoteAddress = new InetSocketAddress(proxyLocation.getAddress(), proxyLocation.getPort());
                    // Uses proxyHandler and the HttpProxyConnection type, unlike the direct
                    // fallback, which uses messageHandler with no connection type.
                    currentConnection = connectionFactory.connect(proxyHandler, remoteAddress, null, HttpProxyConnection.class);
                    // state 0: still connecting
                    do {
                        ThreadUtils.delay(100);
                        elapsed = System.currentTimeMillis() - start;
                    } while(elapsed < CONNECT_TIMEOUT && currentConnection.getState() == 0 && currentConnection.getContext().getFailureException() == null);
                    // A failed attempt also ends here with state 0, so it is cancelled just like a
                    // timed-out one, and the loop moves on to the next proxy.
                    if(currentConnection.getState() == 0) {
                        log.debug("Cancel proxy connect:"+proxyAddr+"->"+realLocation.getFullAddress());
                        connectionFactory.cancelConnect(currentConnection);
                    } else {
                        // good connection, exit out
                        log.debug("Successful proxy connect:"+proxyAddr+"->"+realLocation.getFullAddress());
                        // Leaving the loop with a non-zero state skips the direct fallback below.
                        break;
                    }
                } catch(Exception ex) {
                    // An exception from one proxy, such as an unresolvable address, only moves on
                    // to the next proxy; currentConnection keeps whatever the previous attempt
                    // left.
                    log.warn("Connect caused exception:", ex);
                }
            }
            // log a warning message and just try to connect to the real location and let it rip
            if(currentConnection == null || currentConnection.getState() == 0) {
                log.warn("proxy connect failed, trying real location:"+realLocation);
                InetSocketAddress remoteAddress = new InetSocketAddress(realLocation.getAddress(), realLocation.getPort());
                currentConnection = connectionFactory.connect(messageHandler, remoteAddress);
            }
            stop();
        }

        @Override
        protected boolean handleException(Throwable e) {
            return false;
        }
    }

    /***
     * Implementations delegate to connection returned by proxy connection worker
     */
    @Override
    public byte getState() {
        // Like every method below, this forwards to currentConnection and depends on connect or
        // the worker having assigned it.
        return currentConnection.getState();
    }

    @Override
    public void setState(byte state) {
        currentConnection.setState(state);
    }

    @Override
    public void write(DataBufferList dataBufferList) throws IOException {
        currentConnection.write(dataBufferList);
    }

    @Override
    public int read() throws IOException {
        return currentConnection.read();
    }

    @Override
    public DataBufferList getDataBufferList() throws IOException {
        return currentConnection.getDataBufferList();
    }

    @Override
    public Context getContext() {
        return currentConnection.getContext();
    }

    @Override
    public void setContext(Context context) {
        currentConnection.setContext(context);
    }

    @Override
    public void close() {
        currentConnection.close();
    }

    @Override
    public long getLastReadTime() {
        return currentConnection.getLastReadTime();
    }

    @Override
    public void setLastReadTime(long lastReadTime) {
        currentConnection.setLastReadTime(lastReadTime);
    }

    @Override
    public long getLastWriteTime() {
        return currentConnection.getLastWriteTime();
    }

    @Override
    public void setLastWriteTime(long lastWriteTime) {
        currentConnection.setLastWriteTime(lastWriteTime);
    }

    @Override
    public double getReadRateInBytesPerSec() {
        return currentConnection.getReadRateInBytesPerSec();
    }

    @Override
    public double getAverageReadRateInBytesPerSec() {
        return currentConnection.getAverageReadRateInBytesPerSec();
    }

    @Override
    public double getWriteRateInBytesPerSec() {
        return currentConnection.getWriteRateInBytesPerSec();
    }

    @Override
    public double getAverageWriteRateInBytesPerSec() {
        return currentConnection.getAverageWriteRateInBytesPerSec();
    }
}
