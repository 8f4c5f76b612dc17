package com.renrilin.service.uiinfo;

/**
 * Where the local UI's HTTPS API listens.
 */
public class UIConnectionDetails {

    private final String address;
    private final int port;

    public UIConnectionDetails(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return address + ":" + port;
    }
}
