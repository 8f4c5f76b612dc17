/*
 * Stand-in for the central authority server (CPC) that can't be had; a peer of its own (guid 42,
 * the authority guid the service expects) that listens on a loopback port and speaks the CPC
 * messages through the project's messaging and peer classes.
 */
package com.ixlatra.authority;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IUser;
import com.ixlatra.common.PatchListBuilder;
import com.renrilin.logging.Format42;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.PeerException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the authority: its store in the data folder, its agent on a peer with the authority guid,
 * listening on the given address and port.
 * <p>
 * Usage: <code>AuthorityServer [-address 127.0.0.1] [-port 4282] [-data authority] [-patches DIR]</code>
 */
public class AuthorityServer {
    private static final Logger log = Logger.getLogger(AuthorityServer.class.getName());

    public static final String DEFAULT_ADDRESS = "127.0.0.1";
    public static final int DEFAULT_PORT = 4282;
    public static final String DEFAULT_DATA = "authority";

    private final Peer peer;
    private final AuthorityStore store;

    private AuthorityServer(Peer peer, AuthorityStore store) {
        this.peer = peer;
        this.store = store;
    }

    /**
     * @param patchDir a folder laid out as the PatchListBuilder reads it (&lt;os&gt;/upgrade/&lt;version&gt;.jar),
     *            or null for none
     */
    public static AuthorityServer start(String address, int port, File dataDir, File patchDir)
            throws IOException, PeerException {
        AuthorityStore store = new AuthorityStore(dataDir);
        PatchListBuilder patches = null;
        if (patchDir != null) {
            String baseUrl = patchDir.getAbsoluteFile().toPath().toUri().toString(); // file:///...
            patches = new PatchListBuilder(patchDir, baseUrl.substring(0, baseUrl.length() - 1));
            patches.init();
        }
        Computer authority = new Computer(AuthorityStore.CPC_GUID);
        authority.setCpc(true);
        authority.setUserId(IUser.CPC);
        authority.setName("Authority");
        authority.setAddress(address);
        authority.setPort(port);

        PeerFactory factory = PeerFactory.getInstance();
        synchronized (factory) {
            if (!factory.isStarted()) {
                factory.start();
            }
        }
        Peer peer = factory.create(AuthorityStore.CPC_GUID);
        AuthorityAgent agent = new AuthorityAgent(store, authority, dataDir, patches);
        try {
            peer.addAgent(agent);
            peer.listen(new PeerLocation(AuthorityStore.CPC_GUID, address, port));
        } catch (PeerException e) {
            peer.close();
            throw e;
        }
        log.info("Authority LISTENING on " + address + ":" + port + ", data=" + dataDir.getAbsolutePath()
                + ", patches=" + (patchDir != null ? patchDir.getAbsolutePath() : "none"));
        return new AuthorityServer(peer, store);
    }

    public Peer getPeer() {
        return peer;
    }

    public AuthorityStore getStore() {
        return store;
    }

    public void stop() {
        peer.close();
        log.info("Authority stopped.");
    }

    public static void main(String[] args) throws Exception {
        Format42.start(Level.INFO);
        String address = DEFAULT_ADDRESS;
        int port = DEFAULT_PORT;
        File data = new File(DEFAULT_DATA);
        File patches = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("-address".equals(args[i])) {
                address = args[i + 1];
            } else if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("-data".equals(args[i])) {
                data = new File(args[i + 1]);
            } else if ("-patches".equals(args[i])) {
                patches = new File(args[i + 1]);
            } else {
                usage();
            }
        }
        if (args.length % 2 != 0) {
            usage();
        }
        start(address, port, data, patches);
        System.out.println("Authority listening on " + address + ":" + port + ", data " + data.getAbsolutePath());
    }

    private static void usage() {
        System.out.println("Usage: AuthorityServer [-address 127.0.0.1] [-port 4282] [-data authority] [-patches DIR]");
        System.exit(1);
    }
}
