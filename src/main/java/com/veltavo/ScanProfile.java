package com.veltavo;

import java.net.InetAddress;

/**
 * A camera on the local network, as a scan looks for it or finds it: its address (null when not
 * known), HTTP port and MAC address with colons.
 */
public class ScanProfile {
    private InetAddress inetAddress;
    private int port;
    private String mac;
    private String modelId;
    private boolean inLocal;

    public ScanProfile(InetAddress inetAddress, int port, String mac) {
        this.inetAddress = inetAddress;
        this.port = port;
        this.mac = mac;
    }

    public InetAddress get_inetAddress() {
        return inetAddress;
    }

    public int get_port() {
        return port;
    }

    public String get_MAC() {
        return mac;
    }

    public String getModelId() {
        return modelId;
    }

    public void setInLocal(boolean inLocal) {
        this.inLocal = inLocal;
    }
}
