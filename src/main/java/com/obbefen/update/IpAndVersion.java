package com.obbefen.update;

/**
 * A camera's address and the newer firmware version it found.
 */
public class IpAndVersion {

    public String device_ip;
    public String device_version;

    public IpAndVersion(String device_ip, String device_version) {
        this.device_ip = device_ip;
        this.device_version = device_version;
    }
}
