/*
 * Runs a small TCP service that tells each caller the address and port it connected from, and
 * provides the static client call that asks for them. After listen binds the server socket, a
 * background Runner thread accepts connections one at a time, writes four IPv4 address bytes and a
 * four-byte big-endian port, then closes the connection. reflect connects from a chosen local
 * address, reads those eight bytes, and returns the observed public address together with the
 * local address actually used. stop clears the shared run flag and closes the socket to end the
 * thread.
 */
package com.renrilin.peer;

import com.renrilin.messaging.Location;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Reflector  {
    private static Logger log = Logger.getLogger(Reflector.class.getName());

    private static final int IP_V4_ADDRESS_SIZE = 4;

    /**
     * The port is written with putInt, so it takes four bytes on the wire even though a port fits
     * in two.
     */
    private static final int PORT_SIZE = 4;

    private static final int IP_V4_ADDRESS_PORT_SIZE = IP_V4_ADDRESS_SIZE + PORT_SIZE;

    /**
     * Volatile because stop writes it from another thread while Runner's loop reads it.
     */
    private volatile boolean shouldRun = false;

    private ServerSocket server = null;

    private InetSocketAddress bindAddress = null;

    private Location externalLocation;

    private final String threadName;

    public Reflector() {
        this("Reflector");
    }

    public Reflector(final String threadName) {
        this.threadName = threadName;
    }

    public void setExternalLocation(Location externalLocation) {
        this.externalLocation = externalLocation;
    }

    public Location getExternalLocation() {
        return externalLocation;
    }

    public void listen(final InetSocketAddress bindAddress) throws IOException {
        this.bindAddress = bindAddress;

        if (externalLocation == null) {
            externalLocation = new Location(bindAddress);
        }

        // A closed ServerSocket cannot be bound again, so listen after stop needs a new one.
        if (server == null || server.isClosed()) {
            server = new ServerSocket();
        }

        server.bind(bindAddress);
        // The flag keeps repeated listen calls from starting a second Runner on the same socket.
        if (!shouldRun) {
            shouldRun = true;
            Thread t = new Thread(new Runner(), threadName);
            t.start();
        }
    }

    public void stop() {
        // Clearing the flag alone would leave accept blocked; closing the socket makes accept
        // throw so the loop can see the flag.
        shouldRun = false;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Return the InetSocketAddress which can be used to access the client
     * and the bindAddress that was used to make the connection
     */
    public static InetSocketAddress[] reflect(final InetSocketAddress address, InetSocketAddress bindAddress) throws Exception {
        Socket s = new Socket();

        try {
            s.setReuseAddress(true);
            s.setTcpNoDelay(true);
            s.setSoTimeout(5000);
            // Binding before connecting fixes the outgoing local port, so the reflected port is
            // the one seen for that local port.
            s.bind(bindAddress);
            s.connect(address, 5000);
            // Replaced with the real local endpoint, which matters when the given address used
            // port 0 or a wildcard host.
            bindAddress = new InetSocketAddress(s.getLocalAddress(), s.getLocalPort());
            if (log.isLoggable(Level.FINER)) {
                log.finer("bindAddress for outgoing = " + bindAddress);
            }

            byte[] addrBytes = new byte[IP_V4_ADDRESS_SIZE];

            if (s.getInputStream().read(addrBytes) == -1) {
                throw new IOException("Reflector: End of the stream has been reached reading addr.");
            }

            byte[] portBytes = new byte[PORT_SIZE];

            if (s.getInputStream().read(portBytes) == -1) {
                throw new IOException("Reflector: End of the stream has been reached reading port.");
            }

            final InetAddress addr = InetAddress.getByAddress(addrBytes);
            // Decoded big-endian, matching the default order of ByteBuffer.putInt on the serving
            // side.
            final int port = getInt(portBytes);

            final InetSocketAddress publicAddress = new InetSocketAddress(addr, port);

            return new InetSocketAddress[]{publicAddress, bindAddress};
        }
        finally {
            try {
                // A zero linger makes close abort the connection instead of a normal close.
                s.setSoLinger(true, 0);
            } catch (Exception ex) {
            }
            shutdownSocket(s);
        }
    }

    static int getInt(byte[] b) {
        // Masking with 0xFF stops negative bytes from sign-extending; for example, bytes 0, 0,
        // 0x1F, 0x90 give 7936 + 144 = 8080.
        return (0xFF & b[3]) << 0 | (0xFF & b[2]) << 8 | (0xFF & b[1]) << 16 | (0xFF & b[0]) << 24;
    }

    /**
     * Each step has its own try, so a failed shutdown never skips close.
     */
    private static void shutdownSocket(final Socket s) {
        try {
            s.shutdownOutput();
        } catch (final Exception ex) {
        }

        try {
            s.shutdownInput();
        } catch (final Exception ex) {
        }

        try {
            s.close();
        } catch (final Exception ex) {
        }
    }

    private final class Runner implements Runnable {
        public void run() {
            log.info("Reflector STARTED on " + bindAddress + ", externalLocation=" + externalLocation);
            try {
                ByteBuffer buffer = ByteBuffer.allocate(IP_V4_ADDRESS_PORT_SIZE);

                while (shouldRun) {
                    Socket client = null;

                    try {
                        client = server.accept();
                        client.setTcpNoDelay(true);
                        // Resets the position so the shared buffer is refilled from the start for
                        // each client.
                        buffer.clear();

                        InetAddress addr = client.getInetAddress();
                        int port = client.getPort();

                        buffer.put(addr.getAddress());
                        buffer.putInt(port);
                        buffer.flip();

                        // Sends the whole eight-byte backing array, which the flip does not
                        // affect.
                        client.getOutputStream().write(buffer.array());

                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Reflector served request for " + addr + ":" + port);
                        }
                    } catch (SocketException ex) {
                        // Also the expected path when stop closes the server during accept.
                        log.warning("SocketException in Reflector - e=" + ex);
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Exception in Reflector!! " + ex, ex);
                    } finally {
                        if (client != null) {
                            shutdownSocket(client);
                        }
                    }
                }
            }
            catch (Throwable t) {
                log.log(Level.WARNING, threadName + " Exception", t);
            }
            finally {
                // Closes the server whether the loop ended by the flag or by an error.
                try {
                    server.close();
                }
                catch (Exception ignored) { }
            }

            log.info("Reflector STOPPED");
        }
    }
}
