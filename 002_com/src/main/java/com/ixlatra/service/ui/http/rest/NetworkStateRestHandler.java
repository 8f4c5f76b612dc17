/*
 * Builds a JSON snapshot of this computer's network interfaces for a GET. It walks the interfaces
 * the JVM reports, skips those that are down or loopback, and records each remaining one's name
 * and address strings. The online flag is then derived only from whether any interface was kept. A
 * failure to read the interfaces becomes an error on the response rather than an HTTP error.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The network state of this computer: the interfaces that are up (not loopback) with their
 * addresses, and whether there is any, i.e. whether the service can be online.
 */
public class NetworkStateRestHandler extends ARestHandler {

    private static final long serialVersionUID = -2468925036961409958L;

    private final transient Gson gson = new Gson();

    public NetworkStateRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        NetworkStateResponse response = new NetworkStateResponse();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface that is up but has no addresses still counts. For example, with lo
                // and eth0 up, only eth0 is kept.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Interface i = new Interface();
                i.name = ni.getName();
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // Both IPv4 and IPv6 addresses are included, as textual host addresses.
                    i.addresses.add(a.getHostAddress());
                }
                response.interfaces.add(i);
            }
        } catch (SocketException e) {
            response.addError(Error.UNABLE_TO_READ_INTERFACES);
        }
        // Derived only from the list's size. With eth0 kept the result is true. With nothing kept,
        // or a failure before the first interface, it is false.
        response.online = !response.interfaces.isEmpty();
        return new HttpResponse(gson.toJson(response));
    }

    private enum Error {
        UNABLE_TO_READ_INTERFACES
    }

    private static final class Interface {
        private String name;
        private final List<String> addresses = new ArrayList<String>();
    }

    private static final class NetworkStateResponse extends ARestResponse {
        private boolean online;
        private final List<Interface> interfaces = new ArrayList<Interface>();
    }
}
