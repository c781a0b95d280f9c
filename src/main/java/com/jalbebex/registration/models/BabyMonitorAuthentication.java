package com.jalbebex.registration.models;

/**
 * A relay session the server opened for one camera: the relay's address and port, and the stream
 * address to play.
 */
public class BabyMonitorAuthentication {

    private final String ip;
    private final int port;
    private final String streamUrl;

    public BabyMonitorAuthentication(String ip, int port, String streamUrl) {
        this.ip = ip;
        this.port = port;
        this.streamUrl = streamUrl;
    }

    public String getIP() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
